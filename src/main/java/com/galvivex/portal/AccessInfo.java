package com.galvivex.portal;

/**
 * Who makes a change in the portal, and from where.
 */
public final class AccessInfo {

	private String userId;
	private String remoteIP;

	public AccessInfo(String userId, String remoteIP) {
		this.userId = userId;
		this.remoteIP = remoteIP;
	}

	public String getUserId() {
		return userId;
	}

	public String getRemoteIP() {
		return remoteIP;
	}
}
