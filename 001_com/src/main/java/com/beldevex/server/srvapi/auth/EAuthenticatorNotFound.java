/*
 * Unchecked exception for a missing authenticator; it carries only a message.
 */
package com.beldevex.server.srvapi.auth;

public class EAuthenticatorNotFound extends RuntimeException{
	private static final long serialVersionUID = -6683854301588780319L;

	public EAuthenticatorNotFound(String msg) {
		super(msg);
	}
}
