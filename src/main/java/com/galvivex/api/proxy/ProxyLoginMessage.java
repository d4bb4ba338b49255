/*
 * Login request that carries the client's property map.
 */
package com.galvivex.api.proxy;

import java.util.HashMap;

public class ProxyLoginMessage extends ProxyMessage
{
    protected HashMap clientProps=null;
    /**
     * Stays null unless setOldSessionId is called; DynamicProxyClient does not set it.
     */
    protected String oldSessionId = null;

    public ProxyLoginMessage(HashMap clprops){
        this.clientProps = clprops;
    }

    public void setOldSessionId(String sid){
        this.oldSessionId=sid;
    }

    public String getOldSessionId(){
        return this.oldSessionId;
    }

    public HashMap getClientProperties(){
        return clientProps;
    }

}
