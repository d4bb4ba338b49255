/*
 * Server's reply to a login: a success flag, a reason used in failure messages, and the session id
 * that later goes with each invocation.
 */
package com.galvivex.api.proxy;

import java.io.Serializable;

public class ProxyLoginResponse implements Serializable
{
    protected boolean _success;
    protected String _reason;
    protected String _sessId;

    public ProxyLoginResponse(boolean success,String reason,String sessId)
    {
        this._success = success;
        this._reason = reason;
        this._sessId = sessId;

    }

    public boolean isSuccess(){return _success;}
    public String getReason(){return _reason;}
    public String getSessionId(){return _sessId;}

}
