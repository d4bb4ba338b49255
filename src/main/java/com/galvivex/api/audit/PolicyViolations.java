/*
 * Gathers the failed-rule violations of one policy, keyed by rule name, alongside a status for
 * each rule read. Parsing a policy element fills both maps. Further violations arrive through
 * appendViolations, which merges a whole other instance, or appendViolation, which routes one
 * violation to its rule's RuleViolations and creates that holder when needed. Insertion-ordered
 * maps keep the rules in the order they were first met.
 */
package com.galvivex.api.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class PolicyViolations implements Serializable {

	private static final long serialVersionUID = -1080547449075911026L;
	/**
	 * When parsed, this only holds rules that failed and yielded at least one violation.
	 */
	private Map<String, RuleViolations> ruleViolations;
	private Map<String, RuleResultEnum> resultMap;
	private String policyName;

	public PolicyViolations(String policyName) {
		super();
		this.resultMap = new LinkedHashMap<String, RuleResultEnum>();
		this.ruleViolations = new LinkedHashMap<String, RuleViolations>();
		this.policyName = policyName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public RuleViolations[] getAllRuleViolations() {
		return ruleViolations.values().toArray(
				new RuleViolations[ruleViolations.size()]);
	}

	public RuleViolations getRuleViolation(String rule) {
		return ruleViolations.get(rule);
	}

	/**
	 * Flattens each rule's violations in map order. When every rule is empty, the result is null
	 * rather than an empty list.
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

	/**
	 * A rule missing here takes the other instance's RuleViolations object by reference; an
	 * existing one gets the new violations appended. resultMap stays unchanged.
	 */
	public void appendViolations(PolicyViolations newVioList) {
		Map<String, RuleViolations> newRuleVioMap = newVioList.ruleViolations;
		for (String ruleName : newRuleVioMap.keySet()) {
			RuleViolations newRuleVioList = newRuleVioMap.get(ruleName);
			RuleViolations myRuleVioList = ruleViolations.get(ruleName);
			if (myRuleVioList == null)
				ruleViolations.put(ruleName, newRuleVioList);
			else
				myRuleVioList.appendViolations(newRuleVioList);
		}

	}

	public static PolicyViolations getPolicyViolations(String policyName,
			Element policyVioElem) {
		PolicyViolations policyViolations = new PolicyViolations(policyName);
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
					// Only exact constant names such as "Passed" or "NotApplicable" parse. A short
					// code like "P", an absent Result (null) or other text throws, and the catch
					// leaves result null so the rule is skipped.
					result = RuleResultEnum.valueOf(resultStr);
				} catch (Exception e) {
				}

				if (result == null)// skip the ones that dont have valid result
					continue;

				// Stored for every valid result, so a Passed rule sits in resultMap with no entry
				// in ruleViolations.
				policyViolations.resultMap.put(ruleName, result);
				if (result != RuleResultEnum.Failed)
					continue;

				// get the object that can hold the violations
				RuleViolations ruleVio = RuleViolations.getRuleViolations(
						ruleName, policyViolations, (Element) o);

				// Empty holders are not kept. A repeated identifier merges into the holder created
				// for its first occurrence.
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

	public Map<String, RuleViolations> getRuleViolations() {
		return ruleViolations;
	}

	/**
	 * Gathers the non-null getXMLForFix elements of each rule, returning an empty list when there
	 * are none.
	 */
	List<Element> getSelectedViolationsXML() {
		ArrayList<Element> ruleViosList = new ArrayList<Element>();
		for (String ruleName : ruleViolations.keySet()) {
			RuleViolations ruleVios = ruleViolations.get(ruleName);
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
	 * A null rule name drops the violation. The status map is not touched.
	 */
	public void appendViolation(ViolationApiHandler violation) {
		String ruleName = violation.getRuleName();
		if (ruleName == null)
			return;
		RuleViolations ruleVio = getRuleViolation(ruleName);
		if (ruleVio == null) {
			ruleVio = new RuleViolations(ruleName, this);
			ruleViolations.put(ruleName, ruleVio);
		}
		ruleVio.appendViolation(violation);
	}

}
