/*
 * Holds the outcome of a login: a success flag, reason text and session id fixed at construction,
 * plus a user validation result that can be attached afterwards and stays null until it is set.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public class EnhancedProxyLoginResponse implements Serializable
{
	protected boolean _success;
	protected String _reason;
	protected String _sessId;
	/**
	 * Null until setEx is called, and carried alongside the reason text.
	 */
	protected Exception ex;
	
	protected UserValidationResponse userValidationResponse;
	
	public UserValidationResponse getUserValidationResponse() {
		return userValidationResponse;
	}

	public void setUserValidationResponse(
			UserValidationResponse userValidationResponse) {
		this.userValidationResponse = userValidationResponse;
	}

	public EnhancedProxyLoginResponse(boolean success, String reason, String sessId) {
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
