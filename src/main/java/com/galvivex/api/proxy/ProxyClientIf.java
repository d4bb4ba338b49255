/*
 * Client entry point that gives a proxy for a remote target id and releases the connection.
 */
package com.galvivex.api.proxy;

public interface ProxyClientIf
{
    public Object lookup(String targetId);
    public void closeConnection();
}
