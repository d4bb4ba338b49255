package com.galvivex.nccm.nm.modules.proxy;

/**
 * Interface definition for interacting with the transport layer.
 */
public interface ProxyTransportIf
{
  /**
   * Sends a request to the server.
   *
   * @param message ProxyMessage object to send to the server
   * @param waitForResponse boolean indicating whether a response should be returned
   * @return Object
   * @throws Exception
   */
  Object sendRequest(ProxyMessage message, boolean waitForResponse) throws Exception;

  /**
   * Closes the connection.
   */
  void closeConnection();
}
