/*
 * Request and reply channel for proxy messages; retry allows one resend after a failure.
 */
package com.galvivex.api.proxy;

public interface ProxyTransportIf
{

	public Object sendRequest(ProxyMessage req,boolean retry) throws Exception;
	public void closeConnection();
}
