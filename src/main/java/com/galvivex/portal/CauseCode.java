/*
 * Defines a fixed set of cause codes as constants of a class with a private constructor, each
 * pairing a numeric code with a domain and a description. Domains are plain int constants, and
 * getDomainString turns one into a label. AuditJobHelper passes getCode() values as the cause code
 * of failed audits.
 */
package com.galvivex.portal;

public final class CauseCode 
{
	public static final int DOMAIN_PORTAL_OTHER = 0;
	public static final int DOMAIN_PORTAL_UI = 1;
	public static final int DOMAIN_PORTAL_DB = 2;
	public static final int DOMAIN_PORTAL_APP = 3;
	
	public static final int DOMAIN_DASH_SERVER = 4;
	
	private int code;
	private int domain;
	private String description;
	
	/**
	 * Private, so the static constants below are the only instances.
	 */
	private CauseCode (int c, int d, String descr)
	{
		code = c;
		domain = d;
		description = descr;
	}
	
	public int getCode ()
	{
		return code;
	}
	
	public int getDomain ()
	{
		return domain;
	}
	
	public String getDomainString ()
	{
		// DOMAIN_PORTAL_OTHER and any unlisted domain value both map to "Other".
		switch (domain)
		{
			case DOMAIN_DASH_SERVER : return "DASH-Server";
			
			case DOMAIN_PORTAL_UI : return "Portal-UI";
			case DOMAIN_PORTAL_DB : return "Portal-DB";
			case DOMAIN_PORTAL_APP : return "Portal-APP";
			default : return "Other";
		}
	}
	
	public String getDescription ()
	{
		return description;
	}
	
	public static final CauseCode UNABLE_TO_CREATE_AUDIT_SEQ = 
		new CauseCode (12000, CauseCode.DOMAIN_PORTAL_DB, "Unable to create Audit Sequence from DB");
	
	public static final CauseCode UNABLE_TO_CREATE_AUDIT_ENTRY = 
		new CauseCode (12005, CauseCode.DOMAIN_PORTAL_DB, "Unable to create audit trail entry in DB");
	
	public static final CauseCode UNABLE_TO_CONNECT_TO_DASH_SERVER = 
		new CauseCode (13000, CauseCode.DOMAIN_DASH_SERVER, "Unable to connect to dash server from portal server");
	
	public static final CauseCode FAILED_TO_GET_AUDIT_STATUS = 
		new CauseCode (13005, CauseCode.DOMAIN_DASH_SERVER, "Unable to connect to dash server from portal server and retrieve audit status after starting the audit");
	
	public static final CauseCode AUDIT_DID_NOT_COMPLETE_TIMEOUT = 
		new CauseCode (13015, CauseCode.DOMAIN_DASH_SERVER, "Audit started but did not complete within given time limit, portal server has given up");
}
