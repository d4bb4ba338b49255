/*
 * Holds a fixed output value and a set of context variable names. Both are read from an XML
 * element's Value child and written back as an AddOutput element inside Output, with
 * context-variable loading and serialisation handled by OutputStatementFactory.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.Set;

import org.w3c.dom.Element;

public class SimpleOutput implements IOutputStatement {
    private static final long serialVersionUID = 1080235487235096872L;
    private String value;
    private Set<String> contextVariables;

    public static IOutputStatement loadFromXML(Element elem) {
        SimpleOutput s = new SimpleOutput();
        s.value = XMLUtil.getChildText(elem, "Value");
        s.contextVariables = OutputStatementFactory.loadContextVariables(elem);
        return s;
    }

    public Set<String> getContextVariables() {
        // Both branches return the field as it is, so callers get null when no context variables
        // were loaded.
        if (contextVariables == null) {
            return null;
        }
        return contextVariables;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<Output>\n");
        sb.append("<AddOutput>\n");
        // The value is escaped so that markup characters in it cannot break the generated element.
        sb.append("<Value>" + XMLUtil.escape(value) + "</Value>\n");
        sb.append(OutputStatementFactory.getContextVariablesXML(contextVariables));
        sb.append("</AddOutput>\n");
        sb.append("</Output>\n");

        return sb.toString();
    }

    public String getValue() {
        return value;
    }
}
