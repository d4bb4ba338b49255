/*
 * Holds one enum per CVSS metric. Each enum lists that metric's allowed values with a display
 * name, the abbreviation used in vector strings, and a weight for version 1 and one for version 2.
 * All of them share the CVSSMetricValue shape, so a caller can resolve a token with the matching
 * enum's getFromShortForm and then call getWeight for the version being scored. A weight of -1
 * sits in the column of a version that has no such value, so callers must check the version before
 * using a weight.
 */
package com.galvivex.policies.cvss;

public class CVSSEnums {

	/**
	 * Local is the only value with a weight in both versions. Remote has -1 for version 2, and
	 * AdjacentNetwork and Network have -1 for version 1.
	 */
	public enum AVValues implements CVSSMetricValue{
		Local("Local", "L", .7, .395),
		AdjacentNetwork("Adjacent Network", "A", -1, .646),
		Network("Network", "N", -1, 1),		
		Remote("Remote", "R", 1, -1);
		
		/**
		 * abbr is the exact token getFromShortForm compares against, and each weight column holds
		 * -1 where the value does not exist in that version.
		 */
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private AVValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		/**
		 * Only version 1 selects the first column, and any other number, such as 0 or 3, falls
		 * through to version 2. So Remote.getWeight(2) returns -1 instead of failing.
		 */
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		/**
		 * Linear scan with case-sensitive equals that returns the first match. An unknown,
		 * lower-case or null token gives null, e.g. "n" gives null while "N" gives Network.
		 */
		public static AVValues getFromShortForm(String shortForm) {for (AVValues v : AVValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	/**
	 * Medium exists only in the version 2 column. High weighs .8 under version 1 but .35 under
	 * version 2.
	 */
	public enum ACValues implements CVSSMetricValue{
		High("High", "H", .8, .35),
		Medium("Medium", "M", -1, .61),
		Low("Low", "L", 1, .71);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private ACValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static ACValues getFromShortForm(String shortForm) {for (ACValues v : ACValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	public enum AuValues implements CVSSMetricValue{
		/**
		 * Multiple, Single and None carry only version 2 weights, and Required and NotRequired
		 * only version 1 weights. Lookup compares whole strings, so "N" finds None and never
		 * matches part of "NR".
		 */
		Multiple("Multiple", "M", -1, .45),
		Single("Single", "S", -1, .56),
		None("None", "N", -1, .704),
		Required("Required", "R", .6, -1),
		NotRequired("NotRequired", "NR", 1, -1);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private AuValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static AuValues getFromShortForm(String shortForm) {for (AuValues v : AuValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}	
	
	/**
	 * Every value is defined for both versions, and None is 0 in both columns.
	 */
	public enum CIAValues implements CVSSMetricValue{
		None("None", "N", 0, 0),
		Partial("Partial", "P", .7, .275),
		Complete("Complete", "C", 1, .66);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private CIAValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static CIAValues getFromShortForm(String shortForm) {for (CIAValues v : CIAValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	/**
	 * Every entry has -1 as its version 2 weight, which agrees with CVSSMetric marking its "B"
	 * metric as not applicable to version 2. Normal weighs .333 and each of the other three .25.
	 */
	public enum BValues implements CVSSMetricValue{
		Normal("Normal", "N", .333, -1),
		Confidentiality("Confidentiality", "C", .25, -1),
		Integrity("Integrity", "I", .25, -1),
		Availability("Availability", "A", .25, -1);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private BValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static BValues getFromShortForm(String shortForm) {for (BValues v : BValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}

	/**
	 * A value may be read from several tokens, so each constant keeps an array, e.g.
	 * ProofOfConcept accepts both "POC" and "P".
	 */
	public enum EValues implements CVSSMetricValue{
		Unproven("Unproven", new String[]{"U"}, .85, .85),
		ProofOfConcept("Proof-of-Concept", new String[]{"POC", "P"}, .9, .9),
		Functional("Functional", new String[]{"F"}, .95, .95),
		High("High", new String[]{"H"}, 1, 1),
		/**
		 * NotDefined has no version 1 weight and weighs 1 under version 2, the same as High.
		 */
		NotDefined("Not Defined", new String[]{"ND"}, -1, 1);
		/**
		 * Each abbrs array must hold at least one element, because getAbbr reads index 0.
		 */
		private String displayName;private String[] abbrs;private double v1_weight;private double v2_weight;
		private EValues(String displayName, String[] abbrs, double v1_weight, double v2_weight){this.displayName = displayName;this.abbrs = abbrs;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		/**
		 * The first token is the canonical output form, so ProofOfConcept returns "POC" even when
		 * it was parsed from "P".
		 */
		public String getAbbr() {	return this.abbrs[0];	}
		public String getDisplayName() {	return displayName;	}
		/**
		 * Searches every token of every value in declaration order and returns the first exact,
		 * case-sensitive match or null. All tokens here are distinct, so the order does not change
		 * the result.
		 */
		public static EValues getFromShortForm(String shortForm) {for (EValues v : EValues.values())for (String abbr : v.abbrs)if (abbr.equals(shortForm)) return v;	return null;}
	}
	
	public enum RLValues implements CVSSMetricValue{
		/**
		 * OfficialFix and TemporaryFix each accept a long and a short token, and getAbbr returns
		 * the long one, e.g. "OF".
		 */
		OfficialFix("Official Fix", new String[]{"OF", "O"}, .87, .87),
		TemporaryFix("Temporary Fix", new String[]{ "TF", "T"}, .9, .9),
		Workaround("Workaround", new String[]{"W"}, .95, .95),
		Unavailable("Unavailable", new String[]{"U"}, 1, 1),
		NotDefined("Not Defined", new String[]{"ND"}, -1, 1);
		private String displayName;private String[] abbrs;private double v1_weight;private double v2_weight;
		private RLValues(String displayName, String[] abbrs, double v1_weight, double v2_weight){this.displayName = displayName;this.abbrs = abbrs;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return this.abbrs[0];	}
		public String getDisplayName() {	return displayName;	}
		public static RLValues getFromShortForm(String shortForm) {for (RLValues v : RLValues.values())for (String abbr : v.abbrs)if (abbr.equals(shortForm)) return v;	return null;}
	}	
	
	public enum RCValues implements CVSSMetricValue{
		/**
		 * "UC" and "UR" share a first letter, but whole-string matching keeps them apart.
		 */
		Unconfirmed("Unconfirmed", "UC", .9, .9),
		Uncorroborated("Uncorroborated", "UR", .95, .95),
		Confirmed("Confirmed", "C", 1, 1),
		NotDefined("Not Defined", "ND", -1, 1);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private RCValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static RCValues getFromShortForm(String shortForm) {for (RCValues v : RCValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	/**
	 * LowMedium and MediumHigh exist only for version 2 and Medium only for version 1, while None,
	 * Low and High keep the same weight in both versions.
	 */
	public enum CDPValues implements CVSSMetricValue{
		None("None", "N", 0, 0),
		Low("Low", "L", .1, .1),
		LowMedium("Low-Medium", "LM", -1, .3),
		MediumHigh("Medium-High", "MH", -1, .4),
		Medium("Medium", "M", .3, -1),
		High("High", "H", .5, .5),
		/**
		 * NotDefined weighs 0 under version 2 here, whereas the NotDefined entries of EValues,
		 * RLValues, RCValues, TDValues and SRValues all weigh 1.
		 */
		NotDefined("Not Defined", "ND", -1, 0);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private CDPValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static CDPValues getFromShortForm(String shortForm) {for (CDPValues v : CDPValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	/**
	 * Every value except NotDefined has the same weight in both versions.
	 */
	public enum TDValues implements CVSSMetricValue{
		None("None", "N", 0, 0),
		Low("Low", "L", .25, .25),
		Medium("Medium", "M", .75, .75),
		High("High", "H", 1, 1),
		NotDefined("Not Defined", "ND", -1, 1);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private TDValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static TDValues getFromShortForm(String shortForm) {for (TDValues v : TDValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
	
	/**
	 * All entries carry -1 for version 1, so only version 2 yields a usable weight. High's 1.51 is
	 * the only weight above 1 in these enums.
	 */
	public enum SRValues implements CVSSMetricValue{
		Low("Low", "L", -1, .5),
		Medium("Medium", "M", -1, 1),
		High("High", "H", -1, 1.51),
		/**
		 * NotDefined weighs 1 here, the same as Medium.
		 */
		NotDefined("Not Defined", "ND", -1, 1);
		private String displayName;private String abbr;private double v1_weight;private double v2_weight;
		private SRValues(String displayName, String abbr, double v1_weight, double v2_weight){this.displayName = displayName;this.abbr = abbr;this.v1_weight = v1_weight;this.v2_weight = v2_weight;}
		public double getWeight(int version){if (version == 1)return v1_weight;return v2_weight;}
		public String getAbbr() {	return abbr;	}
		public String getDisplayName() {	return displayName;	}
		public static SRValues getFromShortForm(String shortForm) {for (SRValues v : SRValues.values())if (v.abbr.equals(shortForm)) return v;	return null;}
	}
}
