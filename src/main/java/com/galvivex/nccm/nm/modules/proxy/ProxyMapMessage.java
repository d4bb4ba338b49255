/*
 * Carries a key-value request, optionally addressed by handler path and action, with read-only and
 * string access to its entries.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProxyMapMessage extends ProxyMessage {

	private final HashMap<String, Object> messageMap;
	private final String handlerPath;
	private final String action;

	public ProxyMapMessage(HashMap<String, Object> map) {
		this(null, null, map);
	}

	public ProxyMapMessage(String handlerPath, String action,
			HashMap<String, Object> map) {
		// Rejecting null or empty maps guarantees at least one entry.
		if (map == null || map.isEmpty()) {
			throw new IllegalArgumentException(
					"Request map cannot be null or empty.");
		}

		this.messageMap = map;
		this.action = action;
		this.handlerPath = handlerPath;
	}

	public Map<String, Object> getMessageMap() {
		// A read-only view; changes made through the caller's original map still show through it.
		return Collections.unmodifiableMap(messageMap);
	}

	public String getHandlerPath() {
		return handlerPath;
	}

	public String getAction() {
		return action;
	}

	/*
	 * Proxy Message Map related method(s).
	 */
	public Object get(String key) {
		return messageMap == null ? null : messageMap.get(key);
	}

	public String getString(String key) {
		Object object = get(key);
		// Values become text via toString, e.g. Integer 42 gives "42"; a missing key gives null.
		return object == null ? null : object.toString();
	}
}
