/*
 * Per-device job status extended with import details, operating system name and version, device
 * family, product model, and a DAV status with its message. Every field here is a plain string,
 * null until set, with no validation or default.
 */
package com.galvivex.jms.events;

public class PerDeviceImportStatus extends PerDeviceJobStatus {
	
	private static final long serialVersionUID = 1L;
	private String importDetails;
	private String osName;
	private String osVersion;
	private String deviceFamily;
	private String productModel;
	/**
	 * davStatus and davStatusMessage are set independently; nothing here keeps them consistent.
	 */
	private String davStatus;
	private String davStatusMessage;

	
	public String getImportDetails() {
		return importDetails;
	}

	public String getDavStatus() {
		return davStatus;
	}

	public void setDavStatus(String davStatus) {
		this.davStatus = davStatus;
	}

	public String getDavStatusMessage() {
		return davStatusMessage;
	}

	public void setDavStatusMessage(String davStatusMessage) {
		this.davStatusMessage = davStatusMessage;
	}

	public void setImportDetails(String importDetails) {
		this.importDetails = importDetails;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceFamily() {
		return deviceFamily;
	}

	public void setDeviceFamily(String deviceFamily) {
		this.deviceFamily = deviceFamily;
	}

	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

}
