/*
 * Password reset request wrapping a ResetPassword given at construction. Client properties are
 * optional and stay null until setClientProps is called.
 */
package com.galvivex.nm.modules.proxy;

import com.galvivex.nccm.nm.modules.proxy.ProxyMessage;

import java.util.HashMap;

public class ProxyPasswordResetMessage extends ProxyMessage {

	private static final long serialVersionUID = -2540252474530799365L;
	protected HashMap clientProps = null;
    protected ResetPassword resetPassword = null;
    
	public HashMap getClientProps() {
		return clientProps;
	}

	public void setClientProps(HashMap clientProps) {
		this.clientProps = clientProps;
	}

	public ProxyPasswordResetMessage(ResetPassword resetPassword) {
		this.resetPassword = resetPassword;
	}
	
	public ResetPassword getResetPassword()
    {
        return resetPassword;
    }
	
}
