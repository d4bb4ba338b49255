/*
 * Gathers the violation handlers for one rule, with no passes, and can write the fixable ones back
 * out as XML. getRuleViolations builds an instance from a Rule XML element, reading only its
 * ViolationList children. appendViolations and appendViolation merge in more handlers, keyed by
 * message id or, when there is none, by message text. Handlers under the same key are merged by
 * concatenating instance lists. getXMLForFix emits the Identifier, any FixInputs and the fixable
 * instances.
 */
package com.galvivex.api.audit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RuleViolations implements Serializable {

	private static final long serialVersionUID = -3613161779032721190L;
	private String identifier;
	private String policyName;
	/**
	 * Insertion order is kept, so XML output and getAllViolations follow the order in which keys
	 * were first added.
	 */
	private Map<String, ViolationApiHandler> violations;
	private Map<String, String> fixInputs;
	/**
	 * Maps message id to message text for id-keyed entries; getRuleViolations writes it even when
	 * merging into an existing key.
	 */
	private Map<String,String> messageIdMap = new HashMap<String,String>();

	/**
	 * The parameter named violations hides the field, which is why the field is written through
	 * this.
	 */
	public RuleViolations(String identifier, PolicyViolations violations) {
		this.violations = new LinkedHashMap<String, ViolationApiHandler>();
		this.identifier = identifier;
		this.policyName = violations.getPolicyName();
	}
	
	public ViolationApiHandler [] getAllViolations() {
		return this.violations.values().toArray(new ViolationApiHandler[this.violations.size()]);
	}
	
	public ViolationApiHandler getViolationFromMessageId (String vioMessage) {
		return violations.get(vioMessage);
	}
	
	/**
	 * The direct lookup finds text-keyed entries; the scan over all values finds id-keyed ones
	 * whose message matches.
	 */
	public ViolationApiHandler getViolationFromMessageString (String vioMessage) {
		ViolationApiHandler vio = violations.get(vioMessage); //check for a violation with the vioMessage as the key in case we're lucky
		if (vio != null) {
			return vio;
		}
		for (ViolationApiHandler v : violations.values()) { //loop through all violations if we're not lucky, looking for violations with that exact violation message
			if (vioMessage.equals(v.getMessage())) {
				return v;
			}
		}
		return null; //if the violation isn't found, just return null
	}

	public String getPolicyName() {
		return policyName;
	}
	
	@SuppressWarnings("unchecked")
	public void appendViolations(RuleViolations newRuleVioList) {
		Map<String, ViolationApiHandler> newVioList = newRuleVioList.violations;
		for (String msgId : newVioList.keySet()) {
			ViolationApiHandler newVioHandler = newVioList.get(msgId);
			ViolationApiHandler myVioHandler = violations.get(msgId);
			if (myVioHandler == null) {
				if( newVioHandler.getMessageId() != null)		messageIdMap.put(newVioHandler.getMessageId(),newVioHandler.getMessage());
				violations.put(msgId, newVioHandler);
			} else {
				myVioHandler.appendViolations(newVioHandler);
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public static RuleViolations getRuleViolations(String identifier, PolicyViolations policyViolations, Element ruleVioElem) {
		RuleViolations ruleVio = new RuleViolations(identifier, policyViolations);
		List vioElemList = ruleVioElem.getChildren("ViolationList");
		if (vioElemList == null || vioElemList.isEmpty()) {
			//nothing to do here
		} else {
			for (Object o : vioElemList) {
				Element vioElem = (Element)o;
				String msg = vioElem.getChildText("Message");
				if (msg == null) {
					//this case shouldn't normally happen.
					continue;
				}
				String msgId = vioElem.getChildText("MessageId");
				List instElemList = vioElem.getChildren("Violation");
				if (instElemList == null || instElemList.isEmpty())
					continue;
				// the handlers take this rule's and policy's names from a RuleResults
				RuleResults names = new RuleResults(identifier, new PolicyResults(ruleVio.getPolicyName()));
				Iterator iter = instElemList.iterator();
				// Example: two Violation children give a handler built from the first plus the
				// appended instances of the second.
				ViolationApiHandler vio = ViolationApiHandler.getViolationApiHandler(msg, msgId, names, (Element) iter.next());
				while (iter.hasNext()) {
					vio.appendViolations(ViolationApiHandler.getViolationApiHandler(msg, msgId, names, (Element) iter.next()));
				}
				// An empty MessageId falls back to the message text as key, and a repeated key
				// merges instances into the stored handler.
				if (msgId != null && msgId.length() > 0) {
					ruleVio.messageIdMap.put(msgId,msg);
					if( ruleVio.violations.get(msgId) != null){
						ruleVio.violations.get(msgId).appendViolations(vio);
					} else {
						ruleVio.violations.put(msgId, vio);
					}
				} else {
					if( ruleVio.violations.get(msg) != null){
						ruleVio.violations.get(msg).appendViolations(vio);
					} else {
						ruleVio.violations.put(msg, vio);
					}
					
				}
			}
		}
		return ruleVio;
	}
	
	public Map<String, ViolationApiHandler> getViolations() {
		return violations;
	}
	
	public String getRuleName() {
		return identifier;
	}

	/**
	 * A non-null id is used as the key even when empty, and an entry with neither id nor message
	 * is dropped. The text lookup lets an id-less violation join an id-keyed one with the same
	 * message.
	 */
	public void appendViolation(ViolationApiHandler violation) {
		String msgId = violation.getMessageId();
		if (msgId != null) {
			ViolationApiHandler vio = getViolationFromMessageId(msgId);
			if (vio == null) {
				messageIdMap.put(msgId,violation.getMessage());
				violations.put(msgId, violation);
			} else {
				vio.appendViolations(violation);
			}
			return;
		}
		String msg = violation.getMessage();
		if (msg == null) {
			return;
		}
		ViolationApiHandler vio = getViolationFromMessageString(msg);
		if (vio == null) {
			violations.put(msg, violation);
		} else {
			vio.appendViolations(violation);
		}
	}

	public Map<String, String> getFixInputs() {
		return fixInputs;
	}

	public void setFixInputs(Map<String, String> fixInputs) {
		this.fixInputs = fixInputs;
	}
	
	/**
	 * Returns null without violations. The FixInputs and ViolationList layout matches
	 * RuleResults.getXMLForFix, and non-fixable handlers add nothing to the list.
	 */
	public Element getXMLForFix() {
		if (violations == null || violations.isEmpty())
			return null;
		Element ruleVioElem = new Element("Rule");
		Element idElem = new Element("Identifier");
		idElem.setText(this.getRuleName());
		ruleVioElem.addContent(idElem);
		if (fixInputs != null && !fixInputs.isEmpty()) {
			Element fixInputsElem = new Element("FixInputs");
			for (String name : fixInputs.keySet()) {
				Element fixInputElem = new Element("FixInput");
				String value = fixInputs.get(name);
				if (value == null) continue;
				Element nameElem = new Element("N");
				Element valueElem = new Element("VLIST");
				nameElem.setText(name);
				Element vElem = new Element("V");
				vElem.setText(value);
				valueElem.addContent(vElem);
				fixInputElem.addContent(nameElem);
				fixInputElem.addContent(valueElem);
				fixInputsElem.addContent(fixInputElem);
			}
			ruleVioElem.addContent(fixInputsElem);
		}
		Element vioListElem = new Element("ViolationList");
		for (ViolationApiHandler vio : violations.values()) {
			List<Element> elemList = vio.getSelectedViolationsXML();
			if (elemList != null) {
				for (Element elem : elemList) {
					vioListElem.addContent(elem);
				}
			}
		}
		ruleVioElem.addContent(vioListElem);
		return ruleVioElem;
	}

	/**
	 * This is the live map, so callers see and cause later changes.
	 */
	public Map<String,String> getMessageIdMap() {
		return this.messageIdMap;
	}


}
