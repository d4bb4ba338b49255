/*
 * Login request carrying the client's properties and, when set, a previous session id.
 * oldSessionId stays null unless setOldSessionId is called.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.util.HashMap;

public class ProxyLoginMessage extends ProxyMessage
{
	protected HashMap clientProps = null;
    protected String oldSessionId = null;
	
	public ProxyLoginMessage(HashMap clprops)
    {
        clientProps = clprops;
    }

    public void setOldSessionId(String sid){
        oldSessionId = sid;
    }

    public String getOldSessionId(){
        return oldSessionId;
    }
    
    public HashMap getClientProperties()
    {
        return clientProps;
    }
	
}
