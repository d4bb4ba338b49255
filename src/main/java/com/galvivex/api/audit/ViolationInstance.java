/*
 * Turns a violation XML element into an instance object and writes that instance back out as a
 * violation element for a selection. getViolationInstance reads the attribute values, the
 * variables (through getVariablesFromJDOMXML), the service key reference and the fix command text.
 * getSelectionViolationsXML adds the violation type and attribute types from the handler, plus any
 * fix inputs given through the setter. The handler is called without a null check, so an instance
 * needs one before it is written out.
 */
package com.galvivex.api.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ViolationInstance {

    /**
     * Holds the ServiceKeyRef text, and is null when that child is absent. It is written back only
     * when it is non-empty.
     */
    private String instanceVarsRef;

    /**
     * Normalized AttrValue texts in document order. The list stays null, rather than empty, when
     * there are no AttrValue children, and that makes the writer skip the AttrList.
     */
    private List<String> instanceVals;

    private ViolationApiHandler apiHandler;

    private Map<String, String> variables;

    private String fixCLI;

    /**
     * Parsing never fills this map; only setFixInputs does.
     */
    private Map<String, String> fixInputs;

    public List<String> getInstanceVals() {
        return instanceVals;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setInstanceVals(List<String> instanceVals) {
        this.instanceVals = instanceVals;
    }

    /**
     * Parse the JDOM violation XML to create the violation instance object.
     * 
     * @param vio
     *            The XML Element corresponding to the violation.
     * @param apiHandler
     *            The handler class for the violation.
     * @return {@link ViolationInstance} The instance object corresponding to
     *         the XML element.
     */
    static ViolationInstance getViolationInstance(Element vio, ViolationApiHandler apiHandler) {
        ViolationInstance vi = new ViolationInstance();
        vi.apiHandler = apiHandler;

        try {
            Element attrListElem = vio.getChild("AttrList");

            if (attrListElem != null) {
                Element attrValueListElem = attrListElem.getChild("AttrValueList");

                if (attrValueListElem != null) {
                    List attrValueElemList = attrValueListElem.getChildren("AttrValue");

                    if (attrValueElemList != null && attrValueElemList.size() > 0) {
                        vi.instanceVals = new ArrayList<String>();

                        for (Object o : attrValueElemList) {
                            // getTextNormalize trims the text and collapses inner whitespace, so "
                            // a   b " is stored as "a b".
                            vi.instanceVals.add(((Element) o).getTextNormalize());
                        }
                    }
                }
            }

            Element varsElem = vio.getChild("Vars");
            if (varsElem != null) {
                vi.variables = getVariablesFromJDOMXML(varsElem);
            }

            vi.instanceVarsRef = vio.getChildText("ServiceKeyRef");

            vi.fixCLI = vio.getChildText("FixCLI");

            return vi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the element is null, when it has no Var children, or when no Var has a
     * non-empty N. A duplicate name keeps the last value, and a missing V stores null. For
     * example, Var(N=x,V=1), Var(N="") and Var(N=x,V=2) give {x=2}.
     */
    static Map<String, String> getVariablesFromJDOMXML(Element varsElem) {
        if (varsElem == null) {
            return null;
        }

        Map<String, String> vars = null;
        List<Element> list = varsElem.getChildren("Var");

        if (list != null && !list.isEmpty()) {
            for (Element varElem : list) {
                String name = varElem.getChildText("N");

                if (name == null || name.length() <= 0) {
                    continue;
                }

                if (vars == null) {
                    vars = new HashMap<String, String>();
                }

                String value = varElem.getChildText("V");
                vars.put(name, value);
            }
        } else {
            return null;
        }

        return vars;
    }

    /**
     * Generate the JDOM XML element from the instance object.
     * 
     * @return Element The XML element corresponding to the violation instance
     *         object.
     */
    public Element getSelectionViolationsXML() {
        Element vioElem = new Element("Violation");
        Element vioTypeElem = null;
        Element servRefElem = null;
        Element attrListElem = null;
        Element attrTypeListElem = null;
        Element attrValueListElem = null;

        vioTypeElem = new Element("ViolationType");
        vioTypeElem.setText(apiHandler.getViolationType());
        vioElem.addContent(vioTypeElem);

        if (instanceVarsRef != null && instanceVarsRef.length() > 0) {
            servRefElem = new Element("ServiceKeyRef");
            vioElem.addContent(servRefElem);
            servRefElem.setText(instanceVarsRef);
        }

        // An entry with a null value is skipped. If every value is null, an empty FixInputs
        // element is still added. Each value is wrapped as VLIST containing a single V.
        if (fixInputs != null && !fixInputs.isEmpty()) {
            Element fixInputsElem = new Element("FixInputs");
            for (String name : fixInputs.keySet()) {
                Element fixInputElem = new Element("FixInput");
                String value = fixInputs.get(name);
                if (value == null) {
                    continue;
                }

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
            vioElem.addContent(fixInputsElem);
        }

        List<String> types = apiHandler.getAttributeTypes();
        // Attribute types come from the handler and values from the parsed list, and each list is
        // written in full. Nothing checks that their counts match.
        if (types != null && !types.isEmpty() && instanceVals != null) {
            attrListElem = new Element("AttrList");
            vioElem.addContent(attrListElem);

            attrTypeListElem = new Element("AttrTypeList");
            attrListElem.addContent(attrTypeListElem);

            attrValueListElem = new Element("AttrValueList");
            attrListElem.addContent(attrValueListElem);

            for (String type : apiHandler.getAttributeTypes()) {
                Element attrType = new Element("AttrType");
                attrType.setText(type);
                attrTypeListElem.addContent(attrType);
            }

            for (String instanceVal : instanceVals) {
                Element attrVal = new Element("AttrValue");
                attrVal.setText(instanceVal);
                attrValueListElem.addContent(attrVal);
            }
        }

        if (variables != null && !variables.isEmpty()) {
            vioElem.addContent(getVariablesXML(variables));
        }

        if (fixCLI != null && fixCLI.length() > 0) {
            Element fixCLIElem = new Element("FixCLI");
            vioElem.addContent(fixCLIElem);
            fixCLIElem.setText(fixCLI);
        }

        return vioElem;
    }

    /**
     * Returns null for a null or empty map, and a null value is written as empty V text. Reading
     * that back through getVariablesFromJDOMXML yields "" instead of null. Element order follows
     * the map's keySet, which a HashMap does not fix.
     */
    public static Element getVariablesXML(Map<String, String> vars) {
        if (vars == null || vars.isEmpty()) {
            return null;
        }

        Element varsElem = new Element("Vars");

        for (String name : vars.keySet()) {
            Element varElem = new Element("Var");
            Element nElem = new Element("N");
            nElem.setText(name);

            Element vElem = new Element("V");
            String v = vars.get(name);
            if (v == null) {
                v = "";
            }

            vElem.setText(v);

            varElem.addContent(nElem);
            varElem.addContent(vElem);

            varsElem.addContent(varElem);
        }

        return varsElem;
    }

    public Map<String, String> getFixInputs() {
        return fixInputs;
    }

    public void setFixInputs(Map<String, String> fixInputs) {
        this.fixInputs = fixInputs;
    }

}
