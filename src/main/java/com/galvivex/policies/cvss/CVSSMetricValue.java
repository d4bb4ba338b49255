/*
 * Common view of a metric value: version weight, token, display name.
 */
package com.galvivex.policies.cvss;

public interface CVSSMetricValue {
	public double getWeight(int version);
	public String getAbbr();
	public String getDisplayName();
}
