/*
 * Lists the kinds of audit job, each with a fixed display label returned by getDisplayString.
 */
package com.galvivex.portal;

public enum AuditJobType 
{
	SINGLE ("Single Device"), MULTI_DEVICE_ZIP("Multi Device in ZIP"), PCB("Acme Cofiguration Bundle");
	private String dispStr;
	AuditJobType (String disp)
	{
		dispStr = disp;
	}
	
	public String getDisplayString ()
	{
		return dispStr;
	}
}
