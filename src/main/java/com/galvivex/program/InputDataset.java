/*
 * Scalar input that names a dataset together with a set of context variables, and is loaded from
 * and written back to XML. It provides no value of its own at run time, because getScalarInput
 * returns null. Loop inputs in this package treat a null value as having nothing to iterate.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.Set;

import org.w3c.dom.Element;

public class InputDataset implements IInputScalar {

	private static final long serialVersionUID = 8157950237285453566L;
	
	private String datasetName = null;
	private Set<String> contextVariables;

	public static IInputScalar loadFromXML(Element element, String statementId) {
		InputDataset s = new InputDataset();
		s.datasetName = XMLUtil.getChildText(element, "DatasetName");
		// Context variables use the same XML format as output statements, so the same helper class
		// reads them here and writes them again in toXML.
		s.contextVariables = OutputStatementFactory.loadContextVariables(element);
		return s;
	}
	
	@Override
	public EnumInputType getType() {
		return EnumInputType.Dataset;
	}

	public String getDatasetName() {
		return datasetName;
	}
	
	@Override
	public String getScalarInput(IContext context, IParentContext parent) throws Exception {
		//dataset input provides no scalar value
		return null;
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input>\n");
		sb.append("<Dataset>\n");
		sb.append("<DatasetName>" + XMLUtil.escape(datasetName) + "</DatasetName>\n");
		sb.append(OutputStatementFactory.getContextVariablesXML(contextVariables));
		sb.append("</Dataset>\n");
		sb.append("</Input>\n");
		return sb.toString();
	}

}
