/*
 * Abstract base making each proxy message subclass Serializable.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public abstract class ProxyMessage implements Serializable
{
  protected ProxyMessage() {}
}
