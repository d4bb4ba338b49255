/*
 * Message pairing one FirstLoginActionTypes value with client properties. Both are set through
 * setters after default construction and stay null until then.
 */
package com.galvivex.nm.modules.proxy;

import com.galvivex.nccm.nm.modules.proxy.ProxyMessage;

import java.util.HashMap;

/*
 * Message carrying a first-login related action and the client properties for it.
 */
public class WebUINewUserActions extends ProxyMessage {
	
	public static enum FirstLoginActionTypes {
		CHECK_FIRST_LOGIN,
		DO_FIRST_LOGIN,
		GET_PWD_RESET_QUESTIONS_STATUS
	}
	
	/**
	 * The wildcard accepts maps with any value type, but values read back only as Object.
	 */
	private HashMap<String,?> clientProps = null;
	private FirstLoginActionTypes actionTypes;
	

	public FirstLoginActionTypes getActionTypes() {
		return actionTypes;
	}

	public void setActionTypes(FirstLoginActionTypes actionTypes) {
		this.actionTypes = actionTypes;
	}

	public HashMap<String, ?> getClientProps() {
		return clientProps;
	}

	public void setClientProps(HashMap<String, ?> clientProps) {
		this.clientProps = clientProps;
	}
	
}
