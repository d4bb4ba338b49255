/*
 * Asks for details about one target object, identified by its id.
 */
package com.galvivex.nccm.nm.modules.proxy;

public class ProxyLookupMessage extends ProxyMessage
{
  protected String targetObjectId;

  public ProxyLookupMessage(String targObjectId) {
    targetObjectId = targObjectId;
  }

  public String getTargetObjectId() {
    return targetObjectId;
  }
}
