package com.galvivex.nm.modules.proxy;

import java.io.Serializable;

/**
 * The password reset that a ProxyPasswordResetMessage carries.
 */
public class ResetPassword implements Serializable {

	private static final long serialVersionUID = 1L;
}
