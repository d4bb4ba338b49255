/*
 * Lists the IC types, each with a fixed "CMCS > ..." display label, and maps a label back to the
 * name of its constant.
 */
package com.galvivex.ic;

public enum ICType {

	CUSTOM_POLICY("CMCS > Custom Compliance Policies"),
	SWIM("CMCS > Software Image Management"),
	CUSTOM_REPORT("CMCS > Custom Reports"),
	CUSTOM_PLATFORM_DEFINITION("CMCS > Custom Platform Definitions"),
	REPORT_TEMPLATE("CMCS > Report Template"),
	CONFIGURATION_TEMPLATE("CMCS > Configuration Templates"),
	DSP("CMCS > Device Support Packages"),
	SWIM_PYTHON("CMCS > Software Image Management Python");

	private ICType(String icdValue) {
		this.icdValue = icdValue;
	}

	private String icdValue;

	public String getIcdValue() {
		return icdValue;
	}

	/**
	 * Scans the constants in declaration order and returns the name of the first whose label
	 * equals icdType exactly. For example, "CMCS > Custom Reports" gives "CUSTOM_REPORT". No match
	 * gives null, and a null argument throws NullPointerException.
	 */
	public static String getIcTypeByName(String icdType) {
		for(int i = 0; i < ICType.values().length; i++) {
			if(icdType.equals(ICType.values()[i].getIcdValue())) {
				return ICType.values()[i].name();
			}
		}
		return null;
	}
}
