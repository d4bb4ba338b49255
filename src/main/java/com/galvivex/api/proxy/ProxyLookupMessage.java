/*
 * Asks the server to resolve a target object id.
 */
package com.galvivex.api.proxy;

public class ProxyLookupMessage extends ProxyMessage
{
	protected String targetObjectId;

	public ProxyLookupMessage(String id)
	{
		targetObjectId=id;
	}

	public String getTargetObjectId()
	{
		return targetObjectId;
	}
}
