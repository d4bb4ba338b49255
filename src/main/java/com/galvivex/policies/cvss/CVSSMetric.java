/*
 * Lists the CVSS metrics by display name and vector abbreviation, and flags which versions each
 * applies to. A parser can map a token such as "AV" to its metric, check isApplicable for the
 * version, then resolve the value with the matching enum in CVSSEnums.
 */
package com.galvivex.policies.cvss;

public enum CVSSMetric {
	AccessVector("Access Vector", "AV", true, true),
	AccessComplexity("Access Complexity", "AC", true, true),
	Authentication("Authentication", "Au", true, true),
	ConfidentialityImpact("Confidentiality Impact", "C", true, true),
	IntegrityImpact("Integrity Impact", "I", true, true),
	AvailabilityImpact("Availability Impact", "A", true, true),
	/**
	 * ImpactBias is the only metric limited to version 1, and the last three requirement metrics
	 * are limited to version 2.
	 */
	ImpactBias("Impact Bias", "B", true, false),
	Exploitability("Exploitability", "E", true, true),
	RemediationLevel("Remediation Level", "RL", true, true),
	ReportConfidence("Report Confidence", "RC", true, true),
	CollateralDamagePotential("Collateral Damage Potential", "CDP", true, true),
	TargetDistribution("Target Distribution", "TD", true, true),
	ConfidentialityRequirement("Confidentiality Requirement", "CR", false, true),
	IntegrityRequirement("Integrity Requirement", "IR", false, true),
	AvailabilityRequirement("Availability Requirement", "AR", false, true);

	private String displayName;private String abbr;private boolean v1_applicable;private boolean v2_applicable;
	private CVSSMetric(String displayName, String abbr, boolean v1_applicable, boolean v2_applicable){this.displayName = displayName;this.abbr = abbr;this.v1_applicable = v1_applicable;this.v2_applicable = v2_applicable;}
	public String getAbbr() {	return abbr;	}
	public String getDisplayName() {	return displayName;	}
	/**
	 * Case-sensitive lookup: "Au" finds Authentication, but "AU", null or an unknown token returns
	 * null.
	 */
	public static CVSSMetric getFromShortForm(String shortForm) {for (CVSSMetric m : CVSSMetric.values())if (m.abbr.equals(shortForm)) return m;	return null;}
	/**
	 * Any version other than 1 reads the version 2 flag.
	 */
	public boolean isApplicable(int version) {	if (version == 1) return v1_applicable;return v2_applicable;}
}
