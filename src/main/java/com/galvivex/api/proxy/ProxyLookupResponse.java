/*
 * Answer to a lookup, and also a method result that stands for a remote object: the id to address
 * it by and the interface its proxy implements.
 */
package com.galvivex.api.proxy;

import java.io.Serializable;

public class ProxyLookupResponse implements Serializable
{
	protected String targetObjectId;
	/**
	 * Must be visible to the client's class loader, since the proxy is built on this interface.
	 */
	protected Class interfaceClass;
    protected boolean bound;

	public ProxyLookupResponse(String id, Class intf,boolean bound)
	{
		targetObjectId=id;
		interfaceClass=intf;
        this.bound=bound;
    }

	public String getTargetObjectId()
	{
		return targetObjectId;
	}

	public Class getInterfaceClass()
	{
		return interfaceClass;
	}

    public boolean isBound()
    {
    	return bound;
    }
}
