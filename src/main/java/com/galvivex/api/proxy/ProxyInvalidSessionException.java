/*
 * Marks a session the server no longer accepts; DynamicProxyClient then logs in again once.
 */
package com.galvivex.api.proxy;

public class ProxyInvalidSessionException extends Exception {
	public ProxyInvalidSessionException() {
        super();
    }

    public ProxyInvalidSessionException(String msg) {
        super(msg);
    }

}
