package com.galvivex.nccm.nm.modules.proxy;

/**
 * Callbacks about the state of the connection to the server.
 */
public interface ProxyClientInvokerIf
{

  /**
   * Notification that the connection to the server is lost.
   *
   */
  void serverDisconnected();

  /**
   * Notification that the connection to the server is established with a session id.
   *
   * @param sessId the session id
   */
  void serverConnected(String sessId);
}
