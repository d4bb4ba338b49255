/*
 * Lists audit policy groups, each pairing a group name with a display title. The group name is not
 * always the constant's name: ISO27002 maps to "ISO17799" and NSA to "NSARouter". Lookups by group
 * name therefore need getPolicyGroupName rather than name().
 */
package com.galvivex.api.audit;

public enum PolicyAuditType
{
	CIS("CIS","The Center for Internet Security Benchmark"),
	CISOC_SAFE("CiscoSAFE","Cisco Security Best Practices (SAFE)"),
	DHS("DHS","Department of Homeland Security (DHS) Router Security Benchmark"),
	DISA("DISA","Defence Information System Agency (DISA) "),
	EOL("EOL","End Of Life/End Of Sale Analisys"),
	HIPAA("HIPAA","Health Insurance Portability and Accountability Act (HIPAA) Compliance"),
	ISO27002("ISO17799","ISO/IEC 27002"),
	NSA("NSARouter","NSA Security Guidelines"),
	PCI("PCI","Payment Card Industry Data Security Standard (PCI DSS) Compliance"),
	PSIRT("PSIRT","Cisco Security Advisories (PSIRTs)"),
	SANS("SANS","SANS Router Security Policy"),
	SOX("SOX","SOX (COBIT) Compliance"),
	NERC("NERC","NERC Compliance"),
	FISMA("FISMA","FISMA Compliance"),
	NIST("NIST","NIST SP 800-171 Compliance");
	
	/**
	 * Set only in the constructor, with no setter, so each constant's values are fixed.
	 */
	private String policyGroupName;
	private String displayName;
	
	private PolicyAuditType(String policyGroupName, String displayName)
	{
		this.policyGroupName = policyGroupName;
		this.displayName = displayName;
	}

	public String getPolicyGroupName()
   {
   	return policyGroupName;
   }

	public String getDisplayName()
   {
   	return displayName;
   }
}
