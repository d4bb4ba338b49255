/*
 * Result of a login attempt: success flag, reason and session id are fixed by the constructor,
 * while an exception and login questions can be attached later.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public class ProxyLoginResponse implements Serializable
{
	protected boolean _success;
	protected String _reason;
	protected String _sessId;
	protected Exception ex;
	/**
	 * Null until setLoginQuestions is called; the same array is stored and returned, not copied.
	 */
	protected String[] loginQuestions;
	
	public ProxyLoginResponse(boolean success, String reason, String sessId) {
	  _success = success;
    _reason = reason;
    _sessId = sessId;
	}

	public String[] getLoginQuestions() {
		return loginQuestions;
	}

	public void setLoginQuestions(String[] loginQuestions) {
		this.loginQuestions = loginQuestions;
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
