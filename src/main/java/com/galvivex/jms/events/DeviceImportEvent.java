/*
 * Carries the outcome of a device import job: customer and instance identity, a count, an input
 * file name, remarks, a collection profile and per-device import statuses keyed by device IP
 * string. Callers record each device with setPerDeviceImportStatus(ip, status) and read it back by
 * the same key, or swap the whole map at once through the map setter.
 */
package com.galvivex.jms.events;

import java.util.HashMap;
import java.util.Map;

public class DeviceImportEvent extends JobEvent {
	private static final long serialVersionUID = 4365265450800490613L;
	/**
	 * Customer name defaults to an empty string and customerId to -1 until set.
	 */
	protected String customerName = "";
	protected int customerId = -1;
    protected String cspcInstance = "";
    private int count ;
    private String pcbFileName;
    private int row_id;
    private String remarks;
    private String collectionProfile;
    Map<String, PerDeviceImportStatus> perDeviceStatus = new HashMap<String, PerDeviceImportStatus>();
    
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
    
    public String getPcbFileName() {
        return pcbFileName;
    }

    public void setPcbFileName(String pcbFileName) {
        this.pcbFileName = pcbFileName;
    }
    
	public int getRow_id() {
		return row_id;
	}

	public void setRow_id(int row_id) {
		this.row_id = row_id;
	}
	
	public void setCustomerName(String customerName){
		this.customerName=customerName;
	}
	
	public String getCustomerName(){
		return customerName;
	}
	
	public void setCustomerId(int customerId){
		this.customerId=customerId;
	}
	
	public int getCustomerId(){
		return customerId;
	}

	/**
	 * A null argument is ignored, so the name keeps its previous value, which starts as the empty
	 * string.
	 */
	public void setCspcInstanceName(String cspcInstance) {
		if (cspcInstance != null) {
			this.cspcInstance = cspcInstance;
		}

	}

	public String getCspcInstanceName() {
		return cspcInstance;
	}
	
	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Returns null when the map is null or empty, or when no entry matches deviceIp.
	 */
	public PerDeviceImportStatus getPerDeviceImportStatus(String deviceIp){
		if(perDeviceStatus!=null && !perDeviceStatus.isEmpty()){
			return perDeviceStatus.get(deviceIp);			
		}
		return null;
	}
	
	/**
	 * Does nothing if the map was set to null through the map setter, so the status is dropped.
	 */
	public void setPerDeviceImportStatus(String deviceIp, PerDeviceImportStatus deviceStatus){
		if(perDeviceStatus!=null){
			perDeviceStatus.put(deviceIp, deviceStatus);	
		}
		
	}
	
	public Map<String, PerDeviceImportStatus> getPerDeviceImportStatus() {
        return perDeviceStatus;
    }

    public void setPerDeviceImportStatus(Map<String, PerDeviceImportStatus> perDeviceImportStatus) {
        this.perDeviceStatus = perDeviceImportStatus;
    }

    public String getCollectionProfile() {
        return collectionProfile;
    }

    public void setCollectionProfile(String collectionProfile) {
        this.collectionProfile = collectionProfile;
    }

}
