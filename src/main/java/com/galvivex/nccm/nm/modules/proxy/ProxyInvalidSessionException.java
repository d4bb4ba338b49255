/*
 * Checked exception for an invalid session, so callers must catch or declare it.
 */
package com.galvivex.nccm.nm.modules.proxy;

public class ProxyInvalidSessionException extends Exception
{

  public ProxyInvalidSessionException() {
    super();
  }

  public ProxyInvalidSessionException(String s) {
    super(s);
  }
}
