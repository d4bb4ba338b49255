/*
 * Describes an output that sends results to a named dataset, with optional context variable names
 * and an optional list of transport mutations. loadFromXML reads these from a Dataset element and
 * hands the variable list to OutputStatementFactory. toXML writes the same shape wrapped in an
 * Output element.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class OutputDataset implements IOutputStatement {
	
	private static final long serialVersionUID = -3531337220873724913L;
	private String datasetName;
	private Set<String> contextVariables;
	private List<TransportMutation> mutationList=null;
	

	public List<TransportMutation> getMutationList() {
		return mutationList;
	}

	public static IOutputStatement loadFromXML(Element opElem) throws Exception {
		OutputDataset s = new OutputDataset();
		s.datasetName = XMLUtil.getChildText(opElem, "DatasetName");
		Element listElem = XMLUtil.getFirstLevelChildElementByTagName(opElem, "TransportMutationList");
		if (listElem!=null){
			List<Element> elemList = XMLUtil.getFirstLevelChildElementsByTagName(listElem, "TransportMutation");
			if (elemList!=null && !elemList.isEmpty()){
				// mutationList stays null unless at least one TransportMutation child exists.
				s.mutationList = new ArrayList<TransportMutation>();
				for (Element e:elemList){
					s.mutationList.add(TransportMutation.loadFromXML(e));
				}
			}
		}
		// This may be null when the element has no Variables child.
		s.contextVariables = OutputStatementFactory.loadContextVariables(opElem);
		return s;
	}

	@Override
	public Set<String> getContextVariables() {
		if(contextVariables == null) {
			return null;
		}
		return contextVariables;
	}

	public String getDatasetName() {
		return datasetName;
	}	

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Output>\n");
		sb.append("<Dataset>\n");
		sb.append("<DatasetName>" + XMLUtil.escape(datasetName) + "</DatasetName>\n");
		// Writes nothing when there are no context variables.
		sb.append(OutputStatementFactory.getContextVariablesXML(contextVariables));
		// A null or empty list leaves out the TransportMutationList element entirely.
		if (mutationList!=null&&!mutationList.isEmpty()){
			sb.append("<TransportMutationList>");
			for (TransportMutation mutation : mutationList){
				sb.append(mutation.getXML());
			}
			sb.append("</TransportMutationList>");
		}
		sb.append("</Dataset>\n");
		sb.append("</Output>\n");
		return sb.toString();
	}

}
