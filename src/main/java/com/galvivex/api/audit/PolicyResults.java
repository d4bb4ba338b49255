/*
 * Collects the outcome of one policy run: a result status per rule and, for failed rules, a
 * RuleResults holder with that rule's entries. getPolicyViolations parses a policy element into
 * both maps, and appendViolations and appendViolation merge further results in by rule name. Both
 * maps keep insertion order, so iteration follows the order in which rules were first seen. The
 * flattening getters gather every rule's entries into one list and return null instead of an empty
 * list.
 */
package com.galvivex.api.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class PolicyResults implements Serializable {

	private static final long serialVersionUID = -1080547449075911026L;
	/**
	 * Keyed by rule name. When parsed, it only holds rules whose result was Failed and that
	 * produced at least one violation.
	 */
	private Map<String, RuleResults> ruleViolations;
	/**
	 * Status of every parsed rule that had an identifier and a recognized Result, including
	 * non-failing ones.
	 */
	private Map<String, RuleResultEnum> resultMap;
	private String policyName;

	public PolicyResults(String policyName) {
		super();
		this.resultMap = new LinkedHashMap<String, RuleResultEnum>();
		this.ruleViolations = new LinkedHashMap<String, RuleResults>();
		this.policyName = policyName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public RuleResults[] getAllRuleViolations() {
		return ruleViolations.values().toArray(new RuleResults[ruleViolations.size()]);
	}

	public RuleResults getRuleViolation(String rule) {
		return ruleViolations.get(rule);
	}

	/**
	 * Example: two rules holding 2 and 3 violations give one list of 5, in rule order. If no rule
	 * has any violation, null is returned, so callers must check for null.
	 */
	public ArrayList<ViolationApiHandler> getAllViolations() {
		ArrayList<ViolationApiHandler> violations = new ArrayList<ViolationApiHandler>();
		for (String ruleName : ruleViolations.keySet()) {
			ViolationApiHandler[] vios = ruleViolations.get(ruleName)
					.getAllViolations();
			if (vios != null && vios.length != 0) {
				for (ViolationApiHandler vio : vios)
					violations.add(vio);
			}

		}

		if (!violations.isEmpty())
			return violations;
		else
			return null;

	}

	public ArrayList<PassApiHandler> getAllPasses() {
		ArrayList<PassApiHandler> passes = new ArrayList<PassApiHandler>();
		for (String ruleName : ruleViolations.keySet()) {
			PassApiHandler[] pas = ruleViolations.get(ruleName).getAllPasses();
			if (pas != null && pas.length != 0) {
				for (PassApiHandler p : pas)
					passes.add(p);
			}

		}

		if (!passes.isEmpty())
			return passes;
		else
			return null;

	}

	/**
	 * A rule absent here adopts the other object's RuleResults instance itself, so both
	 * PolicyResults then share it. A rule already present gets the new entries appended. The
	 * argument's resultMap is not merged.
	 */
	public void appendViolations(PolicyResults newVioList) {
		Map<String, RuleResults> newRuleVioMap = newVioList.ruleViolations;
		for (String ruleName : newRuleVioMap.keySet()) {
			RuleResults newRuleVioList = newRuleVioMap.get(ruleName);
			RuleResults myRuleVioList = ruleViolations.get(ruleName);
			if (myRuleVioList == null)
				ruleViolations.put(ruleName, newRuleVioList);
			else
				myRuleVioList.appendViolations(newRuleVioList);
		}

	}

	public static PolicyResults getPolicyViolations(String policyName,
			Element policyVioElem) {
		PolicyResults policyViolations = new PolicyResults(policyName);
		// now loop through all the rules in the list
		List ruleElemList = policyVioElem.getChildren("Rule");
		if (ruleElemList != null && ruleElemList.size() > 0) {
			for (Object o : ruleElemList) {
				String ruleName = ((Element) o).getChildText("Identifier");
				if (ruleName == null)
					continue;
				String resultStr = ((Element) o).getChildText("Result");
				RuleResultEnum result = null;
				try {
					// valueOf matches the constant name exactly, such as "Failed", not the short
					// code "F". Null or unknown text throws, and the empty catch leaves result
					// null.
					result = RuleResultEnum.valueOf(resultStr);
				} catch (Exception e) {
				}

				if (result == null)// skip the ones that dont have valid result
					continue;

				// Recorded before the Failed check, so non-failing rules appear here but never in
				// ruleViolations.
				policyViolations.resultMap.put(ruleName, result);
				if (result != RuleResultEnum.Failed)
					continue;

				// get the object that can hold the violations
				RuleResults ruleVio = RuleResults.getRuleResults(ruleName, policyViolations, (Element) o);

				// Holders with no violations are dropped. If a rule identifier repeats in the XML,
				// its violations are appended to the holder made for its first occurrence.
				if (ruleVio != null && !ruleVio.getViolations().isEmpty()) {
					if (policyViolations.ruleViolations.get(ruleName) != null) {
						policyViolations.ruleViolations.get(ruleName)
								.appendViolations(ruleVio);
					} else {
						policyViolations.ruleViolations.put(ruleName, ruleVio);
					}
				}
			}// end of looping through ruleElemList
		}

		return policyViolations;
	}

	public Map<String, RuleResults> getRuleViolations() {
		return ruleViolations;
	}

	/**
	 * Collects each rule's getXMLForFix element and skips null ones. The returned list may be
	 * empty but is never null.
	 */
	List<Element> getSelectedViolationsXML() {
		ArrayList<Element> ruleViosList = new ArrayList<Element>();
		for (String ruleName : ruleViolations.keySet()) {
			RuleResults ruleVios = ruleViolations.get(ruleName);
			if (ruleVios != null) {
				Element ruleVioElem = ruleVios.getXMLForFix();
				if (ruleVioElem != null)
					ruleViosList.add(ruleVioElem);
			}
		}

		return ruleViosList;
	}

	public Map<String, RuleResultEnum> getResultMap() {
		return resultMap;
	}

	/**
	 * Violations without a rule name are silently ignored. Otherwise, on first use for a rule, a
	 * new holder tied to this object is created. resultMap is not updated here.
	 */
	public void appendViolation(ViolationApiHandler violation) {
		String ruleName = violation.getRuleName();
		if (ruleName == null)
			return;
		RuleResults ruleVio = getRuleViolation(ruleName);
		if (ruleVio == null) {
			ruleVio = new RuleResults(ruleName, this);
			ruleViolations.put(ruleName, ruleVio);
		}
		ruleVio.appendViolation(violation);
	}

}
