package com.galvivex.nccm.nm.modules.proxy;

/**
 * Joins a further connection to a session that has logged in.
 */
public class ProxyMultiConnectionMessage extends ProxyMessage
{
  protected String sessionId;

  public ProxyMultiConnectionMessage(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }
}
