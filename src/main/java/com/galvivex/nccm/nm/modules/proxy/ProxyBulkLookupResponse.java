/*
 * Collects the lookup result for each target object id of a bulk lookup.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProxyBulkLookupResponse implements Serializable
{
  protected Map<String, ProxyLookupResponse> map ;

  public ProxyBulkLookupResponse() {
    this.map = new HashMap<String, ProxyLookupResponse>(1);
  }

  public void addTargetClass(String targetObjectId, ProxyLookupResponse c) {
    // Adding the same id twice keeps only the later result.
    map.put(targetObjectId, c);
  }

  public Map<String, ProxyLookupResponse> getTargetClasses() {
    return map;
  }
}
