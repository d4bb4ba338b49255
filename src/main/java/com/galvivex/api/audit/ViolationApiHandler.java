package com.galvivex.api.audit;

import com.galvivex.policies.cvss.CVSS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * This class is responsible to provide all the required information
 * about a single type of violation seen on a device.
 * 
 * Consider the following example: (hypothetical XML)
 * 
 * <Violation vCount="2" alId="12345" severity="critical" vType="Critical Configuration Errors"
*		status="new">
*			<ViolationStatement>Unsaved running configuration during load. Danger of configuration loss at reload.</ViolationStatement>
*			<Impact>A configuration change can be wiped out when the device automatically reboots.</Impact>
*			<SuggestedFix>Explicitly save the running configuration to the startup configuration in scheduled times.</SuggestedFix>
*			<AdditionalInfo>Unsaved configuration</AdditionalInfo>
*			<FixCLI>CLI:configure replace startup</FixCLI>
*			<AttachmentList>
*				<AttachmentDetails numLines="0" numInfoLines="0" numInfoVals="0" numSubVals="1">
*					<AttrTypeList>
*						<AttrType>CHANGES_IN_RUNNING</AttrType>
*					</AttrTypeList>
*					<AttrValList id="0">
*						<AttrValList>
*							<AttrVal>configure replace startup</AttrVal>
*						</AttrValList>
*					</AttrValList>
*				</AttachmentDetails>		
*			</AttachmentList>
*			
*			<Violation vtId="1234" vtFix="false" vType="Critical Configuration Errors">
*				<AdditionalInfo>Unsaved running config</AdditionalInfo>
*				<Severity>critical</Severity>
*				<DisplayID>1234</DisplayID>
*				<ViolationType>Unsaved Running Config</ViolationType>
*				<Impact>A configuration change can be wiped out when the device automatically reboots.</Impact>
*				<Fixable>false</Fixable>
*				<SuggestedFix>Explicitly save the running configuration to the startup configuration in scheduled times.</SuggestedFix>
*			</Violation>
*			<Violation vtId="5678" vtFix="false" vType="Critical Configuration Errors">
*				<AdditionalInfo>Unsaved running config</AdditionalInfo>
*				<Severity>critical</Severity>
*				<DisplayID>5678</DisplayID>
*				<ViolationType>Unsaved Running Config</ViolationType>
*				<Impact>A configuration change can be wiped out when the device automatically reboots.</Impact>
*				<Fixable>false</Fixable>
*				<SuggestedFix>Explicitly save the running configuration to the startup configuration in scheduled times.</SuggestedFix>
*			</Violation>
*		</Violation>
*/

public class ViolationApiHandler implements Serializable {
	private static final long serialVersionUID = -6950052099443203738L;
	private String message;
	private String messageId;
	private String impact;
	private String suggestedFix;
	private String severity;
	private String fixConfig;
	private String policyName;
	private String ruleName;
	private String additionalDetails;
	private String violationType;
	private boolean isFixable;
	private CVSS cvss;
	private List<String> instanceVarNames = null; 
	private List<ViolationInstance> instances = new ArrayList<ViolationInstance>(2);
	private boolean isWaved;
	private long fromDate;
	private long toDate;



	public boolean isWaved() {
		return isWaved;
	}

	public void setWaved(boolean isWaved) {
		this.isWaved = isWaved;
	}

	public long getFromDate() {
		return fromDate;
	}

	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}

	public long getToDate() {
		return toDate;
	}

	public void setToDate(long toDate) {
		this.toDate = toDate;
	}

	private ViolationApiHandler() {
		
	}
	
	/**
	 * Handlers built here have no message id and isFixable stays false.
	 * RuleResults.appendViolation therefore keys them by message text, and
	 * getSelectedViolationsXML returns null for them. Their instance list starts empty.
	 */
	public ViolationApiHandler(String message, String impact, String suggestedFix,
			String severity, String fixConfig, RuleResults ruleViolations, String additionalDetails, CVSS cvss, String violationType) {
		this.message = message;
		this.impact = impact;
		this.suggestedFix = suggestedFix;
		this.severity = severity;
		this.fixConfig = fixConfig;
		this.ruleName = ruleViolations.getRuleName();
		this.policyName = ruleViolations.getPolicyName();
		this.additionalDetails = additionalDetails;
		this.cvss = cvss;
		this.violationType = violationType;
	}
	
	public List<String> getInstanceVarNames() {
		return instanceVarNames;
	}
	
	public void setInstanceVarNames(List<String> instanceVarNames) {
		this.instanceVarNames = instanceVarNames;
	}
	
	public List<ViolationInstance> getInstances() {
		return instances;

	}
	
	public String getViolationType() {
		return violationType;
	}
	
	public String getPolicyName() {
		return policyName;
	}
	
	public String getRuleName() {
		return ruleName;
	}
	
	public String getFixConfig() {
		return fixConfig;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public String getSeverity()
	{
		return severity;
	}
	
	public String getSuggestedFix()
	{
		return suggestedFix;
	}
	
	public String getImpact() {
		return impact;
	}
	
	/**
	 * Builds a handler from one Violation element, holding at most one instance. ruleVio supplies
	 * only the rule and policy names, which are copied as strings.
	 */
	@SuppressWarnings({ "unchecked" })
	static ViolationApiHandler getViolationApiHandler(String message, String msgId,
			RuleResults ruleVio, Element vio) {
		
		ViolationApiHandler violation = new ViolationApiHandler();
		violation.message = message;
		violation.messageId = msgId;
		violation.impact = vio.getChildText("Impact");
		violation.suggestedFix = vio.getChildText("SuggestedFix");
		violation.severity = vio.getChildText("Severity");
		violation.additionalDetails = vio.getChildText("AdditionalInfo");
		violation.fixConfig = vio.getChildText("FixCLI");
		violation.violationType = vio.getChildText("ViolationType");
		String isFixableStr = vio.getChildText("Fixable");
		// Only "true", in any case and with surrounding whitespace, makes the violation fixable. A
		// missing or other value means false.
		if (isFixableStr != null && isFixableStr.trim().equalsIgnoreCase("true")) {
			violation.isFixable = true;
		} else {
			violation.isFixable = false;
		}
		Element cvssElem = vio.getChild("CVSS");
		ArrayList<String> attrTypeList = new ArrayList<String>();
		Element attrListElem = vio.getChild("AttrList");
		if (attrListElem != null) {
			Element attrTypeListElem = attrListElem.getChild("AttrTypeList");
			if (attrTypeListElem != null) {
				List attrTypeElemList = attrTypeListElem.getChildren("AttrType");
				if (attrTypeElemList != null && attrTypeElemList.size() > 0) {
					for (Object o : attrTypeElemList) {
						Element el = (Element)o;
						attrTypeList.add(el.getTextNormalize());
					}
				}
			}
		}
		if (cvssElem != null) {
			// -1 marks "no usable version". A missing or non-numeric version attribute selects the
			// overload that takes no version.
			int cvssVer = -1;
			String cvssVerStr = cvssElem.getAttributeValue("version");
			String cvssStr = cvssElem.getTextTrim();
    			if (cvssVerStr != null) {
    				try {
					cvssVer = Integer.parseInt(cvssVerStr);
    				} catch(Exception e) { }
    			}
    			// Any parse failure leaves cvss null instead of failing the whole violation.
    			try {
    				if (cvssVer == -1) {
    					violation.cvss = CVSS.getFromVector(cvssStr);
    				} else {
    					violation.cvss = CVSS.getFromVector(cvssStr, cvssVer);
    				}
    			} catch (Exception e) { }
		}
		
		// Holds the AttrType names in document order. It is empty, not null, when AttrList or
		// AttrTypeList is missing.
		violation.instanceVarNames = attrTypeList;
		// A null instance is not added, so the handler can end up with zero instances. This call
		// runs before ruleName and policyName are set, so both are still null on the handler at
		// that point.
		ViolationInstance vi = ViolationInstance.getViolationInstance(vio, violation);
		if (vi != null) {
			violation.addInstance(vi);
		}
		violation.ruleName = ruleVio.getRuleName();
		violation.policyName = ruleVio.getPolicyName();
		
		return violation;
	}


	public boolean isFixable() {
		return isFixable;
	}
	
	public void addInstance(ViolationInstance violationInstance) {
		instances.add(violationInstance);
	}


	public List<String> getAttributeTypes() {
		return instanceVarNames;
	}
	
	/**
	 * Reports 1 when the list is null; otherwise the real size, which can be 0.
	 */
	public int getInstanceCount() {
		if (instances == null) {
			return 1;
		}
		return instances.size();
	}

	/**
	 * Only instances are merged; the message, severity and other fields of this handler are kept.
	 * The instance objects are shared between both handlers, not copied.
	 */
	public void appendViolations(ViolationApiHandler newVioHandler) {
		if (newVioHandler == null || newVioHandler.instances == null) {
			return;
		}
		instances.addAll(newVioHandler.instances);
	}

	public CVSS getCvss() {
		return this.cvss;
	}

	/**
	 * Returns null for non-fixable handlers; otherwise one element per instance, in list order.
	 */
	@SuppressWarnings("unchecked")
    List<Element> getSelectedViolationsXML() {
		if (!isFixable) {
			return null;
		}
		
		List<Element> vioElemList = new ArrayList<Element>();
		if (instances == null) {
			Element vioElem = new Element("Violation");
			Element vioTypeElem = new Element("ViolationType");
			vioTypeElem.setText(violationType);
			vioElem.addContent(vioTypeElem);
			vioElemList.add(vioElem);
			return vioElemList;
		}
		if (instances != null) {
				for (ViolationInstance vi : instances) {
					Element e = vi.getSelectionViolationsXML();
					vioElemList.add(e);
				}
		}
		return vioElemList;
	}

	/**
	 * Each instance's values must be an ArrayList, or the cast throws ClassCastException. The
	 * result is an empty list, never null, when there are no instances.
	 */
	public ArrayList<ArrayList<String>> getAttributeValues() {
		if (instances == null || instances.isEmpty()) {
			return new ArrayList<ArrayList<String>>();
		}
		ArrayList<ArrayList<String>> outerList = new ArrayList<ArrayList<String>>();
		for (ViolationInstance vi : instances) {
			outerList.add((ArrayList<String>)vi.getInstanceVals());
		}
		return outerList;
	}
}
