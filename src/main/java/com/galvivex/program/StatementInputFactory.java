/*
 * Builds a statement's input from the child elements of an XML element, picking the scalar or
 * vector input class by the child's tag. Scalar tags cover device properties, variables, datasets,
 * loop context and the three SNMP object kinds. Vector tags cover blocks, lines, variables and
 * SNMP tables. An unknown scalar tag throws, while an unknown vector tag yields null.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.List;

import org.w3c.dom.Element;

public class StatementInputFactory {
    public static IInputScalar getScalarInput(Element elem, String statementId)
            throws Exception {

        List<Element> children = XMLUtil.getFirstLevelChildElements(elem);
        if ((children == null)||children.isEmpty()) {
            throw new Exception("No Input given for the statement");
        }
        // Only the first child element is examined; any further children are ignored.
        Element child = children.get(0);

        String tag = child.getTagName();

        // DeviceProperty is matched case-sensitively, while the other scalar tags are matched
        // ignoring case.
        if (tag.equals("DeviceProperty")) {
            return InputDeviceProperty.loadFromXML(child, statementId);
        } else if (tag.equalsIgnoreCase("Variable")) {
            return InputVariable.loadFromXML(child, statementId);
        } else if (tag.equalsIgnoreCase("Dataset")) {
            return InputDataset.loadFromXML(child, statementId);
        } else if (tag.equalsIgnoreCase("LoopContext")) {
            return InputLoopContext.loadFromXML(child, statementId);
        } else if (tag.equalsIgnoreCase(EnumInputType.SNMPIndex.name()) ||
                   tag.equalsIgnoreCase(EnumInputType.SNMPOID.name())||
                   tag.equalsIgnoreCase(EnumInputType.SNMPValue.name())
                   ) {
            return InputSNMPObject.loadFromXML(child, statementId);
        }

        throw new Exception("Unknown input type: " + tag);
    }

    public static IInputVector getVectorInput(Element elem, String statementId) throws Exception {
        List<Element> children = XMLUtil.getFirstLevelChildElements(elem);
        if ((children == null)||children.isEmpty()) {
            throw new Exception("No Input given for the vector input statement");
        }
        
        // Unlike the scalar case, the children are scanned in order and the first one with a known
        // tag wins. Only Line is matched ignoring case.
        for (Element child : children) {
			String tag = child.getTagName();

			if (tag.equals("Block")) {
				return InputLoopBlock.loadFromXML(child, statementId);
			} else if (tag.equalsIgnoreCase("Line")) {
				return InputLoopLine.loadFromXML(child, statementId);
			} else if (tag.equals("Variable")) {
				return InputLoopVariable.loadFromXML(child, statementId);
			} else if (tag.equals("SNMPTable")) {
				return InputLoopSNMPTable.loadFromXML(child, statementId);
			}	
		} 

        // Reached when no child has a recognised tag, so the caller receives null instead of an
        // exception.
        return null;
    }
}
