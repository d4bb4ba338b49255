/*
 * Builds an in-memory description of a policy from a JDOM element: its text fields, its
 * references, its declared inputs and its rules. The static factory reads the element's children
 * and constructs the descriptor with the filtered reference list. It then fills the two
 * insertion-ordered maps for inputs and rules in place. Inputs and rules are keyed by their own
 * identifier and name, so a later duplicate in the XML replaces the earlier value but keeps the
 * first one's position. The getters return the fields themselves, so callers see and can change
 * the live lists and maps.
 */
package com.galvivex.api.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class PolicyDescriptor implements Serializable {

	private ArrayList<PolicyReference> references;

	private String identifier, title, description;

	private String url;

	private Map<String, RuleDescriptor> ruleDescriptors = new LinkedHashMap<String, RuleDescriptor>();

	private Map<String, InputDescriptor> inputs = new LinkedHashMap<String,InputDescriptor>();

	private PolicyDescriptor(String identifier, String title, String description,
			ArrayList<PolicyReference> references, String url) {
		super();
		this.description = description;
		this.identifier = identifier;
		this.title = title;
		this.references = references;
		this.url = url;
	}

	/**
	 * When referenceName is null every Reference child is kept; otherwise only those whose
	 * identifier matches it ignoring case are kept. A name that matches nothing yields an empty,
	 * non-null list. A missing Identifier, Title, Description or URL child leaves that field null.
	 */
	public static PolicyDescriptor getPolicyDescriptor(Element element,
			String referenceName) {
		String id = element.getChildText("Identifier");
		String title = element.getChildText("Title");
		String descr = element.getChildText("Description");
		String url = element.getChildText("URL");

		ArrayList<PolicyReference> refs = new ArrayList<PolicyReference>();
		Element refListElem = element.getChild("References");
		if (refListElem != null) {
			List refElemList = refListElem.getChildren("Reference");
			if (refElemList != null && refElemList.size() > 0) {

				for (Object elemObj : refElemList) {
					PolicyReference ref = PolicyReference
							.getPolicyReference((Element) elemObj);
					if (referenceName != null) {
						// If a reference has no identifier, equalsIgnoreCase gets null and returns
						// false, so that reference is dropped whenever a name is given.
						if (referenceName.equalsIgnoreCase(ref.getIdentifier()))
							refs.add(ref);
					} else
						refs.add(ref);
				}
			}
		}

		PolicyDescriptor policy = new PolicyDescriptor(id, title, descr, refs,
				url);
		
		Element inputsElem = element.getChild("Inputs");
		if (inputsElem != null) {
			List<Element> inputElemList = inputsElem.getChildren("Input");
			if (inputElemList != null && !inputElemList.isEmpty()) {
				for (Element inputElem : inputElemList) {
					InputDescriptor input = InputDescriptor.loadFromXML(inputElem);
					// Null results from loadFromXML are skipped, so no entry is stored under a
					// null key.
					if (input != null)
						policy.inputs.put(input.getIdentifier(), input);
				}
			}
		}

		Element rulesListElem = element.getChild("RuleList");
		if (rulesListElem != null) {
			List<Element> ruleElemList = rulesListElem.getChildren("Rule");
			if (ruleElemList != null) {
				for (Object o : ruleElemList) {
					RuleDescriptor rule = RuleDescriptor
							.getRuleDescriptor((Element) o);
					// getRuleDescriptor returns null for a Rule without a non-empty Identifier, so
					// such rules never reach the map.
					if (rule != null)
						policy.ruleDescriptors.put(rule.getName(), rule);
				}
			}
		}

		return policy;
	}

	public Map<String, InputDescriptor> getInputs() {
		return inputs;
	}

	public String getDescription() {
		return description;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public String getURL() {
		return url;
	}

	public ArrayList<PolicyReference> getReferences() {
		return references;
	}

	/**
	 * URL, inputs and rules are left out of this text. Each reference is printed on its own line
	 * under a "References:" header, and only when the list is non-empty.
	 */
	public String toString() {
		String outStr = "id: " + identifier + ", title: " + title
				+ ", description: " + description + ".\n";
		if (references != null && references.size() > 0) {
			outStr += "References: \n";
			for (PolicyReference ref : references)
				outStr += ref.toString() + "\n";
		}
		return outStr;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReferences(ArrayList<PolicyReference> references) {
		this.references = references;
	}

	public Map<String, RuleDescriptor> getRuleDescriptors() {
		return ruleDescriptors;
	}

	/**
	 * Returns null when no rule was stored under that name, including for names differing only in
	 * case.
	 */
	public RuleDescriptor getRule(String ruleName) {
		if (ruleDescriptors == null)
			return null;

		return ruleDescriptors.get(ruleName);
	}

}
