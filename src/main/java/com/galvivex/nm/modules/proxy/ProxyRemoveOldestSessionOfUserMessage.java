/*
 * Message carrying only a login name, set once in the constructor and read through
 * getCurrentLogin.
 */
package com.galvivex.nm.modules.proxy;

import com.galvivex.nccm.nm.modules.proxy.ProxyMessage;

public class ProxyRemoveOldestSessionOfUserMessage extends ProxyMessage {

	private static final long serialVersionUID = -3967875510257491984L;

	private String currentLogin;

    public ProxyRemoveOldestSessionOfUserMessage(String currentLogin){
        this.currentLogin = currentLogin;
    }

    public String getCurrentLogin() {
        return currentLogin;
    }
}
