/*
 * Asks for a lookup of several target objects at once, keeping the caller's set of ids itself
 * rather than a copy.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.util.Set;

public class ProxyBulkLookupMessage extends ProxyMessage
{
  protected Set<String> targetObjectIds;

	public ProxyBulkLookupMessage(Set<String> targetObjectIds) {
		this.targetObjectIds = targetObjectIds;
	}

	public Set<String> getTargetObjectIds() {
		return targetObjectIds;
	}
}
