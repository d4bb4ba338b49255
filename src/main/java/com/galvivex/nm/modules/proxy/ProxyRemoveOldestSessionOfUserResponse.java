/*
 * Result holder with a success flag, reason text and session id, all fixed at construction, plus
 * an exception that stays null until setEx is called.
 */
package com.galvivex.nm.modules.proxy;

import java.io.Serializable;

public class ProxyRemoveOldestSessionOfUserResponse implements Serializable {

	private static final long serialVersionUID = 2658977792339236563L;
	
	protected boolean _success;
    protected String _reason;
    protected String _sessId;
    protected Exception ex;

    public ProxyRemoveOldestSessionOfUserResponse(boolean success, String reason, String sessId) {
        _success = success;
        _reason = reason;
        _sessId = sessId;
    }

    public boolean isSuccess() {
        return _success;
    }

    public String getReason() {
        return _reason;
    }

    public String getSessionId() {
        return _sessId;
    }

    public Exception getEx() {
        return ex;
    }

    public void setEx(Exception ex) {
        this.ex = ex;
    }
}
