package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

/**
 * The outcome of validating a user's credentials at login.
 */
public class UserValidationResponse implements Serializable
{
	protected boolean successful;

	public UserValidationResponse(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
