/*
 * Serializable base for every request type the transport accepts.
 */
package com.galvivex.api.proxy;

import java.io.Serializable;

public abstract class ProxyMessage implements Serializable
{
	protected ProxyMessage()
    {

    }
}
