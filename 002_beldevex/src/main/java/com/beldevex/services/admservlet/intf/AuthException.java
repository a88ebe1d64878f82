/*
 * Declared by each AdminService method taking a session id; its message is null.
 */
package com.beldevex.services.admservlet.intf;

public class AuthException extends AdminServiceException {

	private static final long serialVersionUID = 1L;

}
