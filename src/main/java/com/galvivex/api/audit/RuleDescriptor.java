/*
 * Parses one Rule element into a descriptor: its text fields, declared inputs, a map from
 * violation message ids to message texts, and an optional CVSS score. The static factory returns
 * null when the rule has no identifier. Otherwise it fills each part independently, skipping
 * absent sections. Errors while reading the CVSS data are swallowed and leave cvss null, while the
 * rest of the rule is still returned.
 */
package com.galvivex.api.audit;

import com.galvivex.policies.cvss.CVSS;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RuleDescriptor implements Serializable {

    private String name;
    private String description;
    private String title;
    private String impact;
    private String suggestedFix;
    private CVSS cvss = null;
    private Map<String, InputDescriptor> inputs = new LinkedHashMap<>();
    /**
     * Maps a message id to its trimmed message text. As a HashMap, its iteration order is not the
     * XML order.
     */
    private Map<String, String> messageIdMap = new HashMap<>();

    public Map<String, String> getMessageIdMap() {
        return messageIdMap;
    }

    public Map<String, InputDescriptor> getInputs() {
        return inputs;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getImpact() {
        return impact;
    }

    public String getSuggestedFix() {
        return suggestedFix;
    }

    public CVSS getCvss() {
        return cvss;
    }

    public static RuleDescriptor getRuleDescriptor(Element elem) {

        RuleDescriptor rule = new RuleDescriptor();
        rule.name = elem.getChildText("Identifier");

        // An empty or absent Identifier makes the caller get null instead of a partial descriptor.
        if (rule.name == null || rule.name.length() == 0)
            return null;

        rule.description = elem.getChildText("Description");
        rule.title = elem.getChildText("Title");
        rule.impact = elem.getChildText("Impact");
        rule.suggestedFix = elem.getChildText("SuggestedFix");

        Element inputsElem = elem.getChild("Inputs");
        if (inputsElem != null) {
            List<Element> inputElemList = inputsElem.getChildren("Input");
            if (inputElemList != null && !inputElemList.isEmpty()) {
                for (Element inputElem : inputElemList) {
                    InputDescriptor input = InputDescriptor.loadFromXML(inputElem);
                    if (input != null)
                        rule.inputs.put(input.getIdentifier(), input);
                }
            }
        }

        Element vioListElem = elem.getChild("ViolationList");
        if (vioListElem != null) {
            List<Element> vioElemList = vioListElem.getChildren("Violation");
            if (vioElemList != null && !vioElemList.isEmpty()) {
                for (Element vioElem : vioElemList) {
                    // Violations without a MessageId are skipped. A missing Message child stores
                    // null for that id, and a repeated id keeps the last message.
                    String msgId = vioElem.getChildTextTrim("MessageId");
                    if (msgId != null) {
                        String msg = vioElem.getChildTextTrim("Message");
                        rule.messageIdMap.put(msgId, msg);
                    }
                }

            }
        }

        Element cvssElem = elem.getChild("CVSS");
        if (cvssElem != null) {
            // -1 means no usable version. It stays -1 when the attribute is missing or not an
            // integer, such as "3.1", and then the one-argument parser is used.
            int cvssVer = -1;
            String cvssVerStr = cvssElem.getAttributeValue("version");
            String cvssStr = cvssElem.getTextTrim();
            if (cvssVerStr != null)
                try {
                    cvssVer = Integer.parseInt(cvssVerStr);
                } catch (Exception e) {
                    //ignore and continue
                }

            // Any exception from either parser is caught, so a bad vector leaves cvss null without
            // failing the rule.
            try{
                if (cvssVer == -1)
                    rule.cvss = CVSS.getFromVector(cvssStr);
                else
                    rule.cvss = CVSS.getFromVector(cvssStr, cvssVer);
            }catch(Exception e){
                //lets just ignore this
            }

        }

        return rule;
    }

}
