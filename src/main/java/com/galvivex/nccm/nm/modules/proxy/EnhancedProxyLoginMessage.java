/*
 * Carries the client properties for the enhanced login that doLogin(boolean) sends; the old
 * session id stays null unless setOldSessionId is called.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.util.HashMap;

public class EnhancedProxyLoginMessage extends ProxyMessage {
	// HashMap of client properties
	protected HashMap clientProps = null;
	protected String oldSessionId = null;

	public EnhancedProxyLoginMessage(HashMap clprops) {
		this.clientProps = clprops;
	}

	public void setOldSessionId(String sid) {
		this.oldSessionId = sid;
	}

	public String getOldSessionId() {
		return this.oldSessionId;
	}

	public HashMap getClientProperties() {
		return clientProps;
	}
}
