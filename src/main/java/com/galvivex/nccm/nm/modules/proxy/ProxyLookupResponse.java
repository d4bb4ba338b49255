/*
 * Answer to a lookup of one target object: its id, the interface class describing it and whether
 * it is bound, all fixed at construction.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public class ProxyLookupResponse implements Serializable
{
  protected String targetObjectId;
  protected Class interfaceClass;
  protected boolean bound;

  public ProxyLookupResponse(String targObjectId, Class intf, boolean bound) {
    targetObjectId = targObjectId;
    interfaceClass = intf;
    this.bound = bound;
  }

  public String getTargetObjectId() {
    return targetObjectId;
  }

  public Class getInterfaceClass() {
    return interfaceClass;
  }

  public boolean isBound() {
    return bound;
  }
}
