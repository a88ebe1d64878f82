/*
 * Unchecked exception for access-control failures; it carries only a message.
 */
package com.beldevex.server.srvapi.ac;

public class EAccessError extends java.lang.RuntimeException {
	private static final long serialVersionUID = 1L;

	public EAccessError(String msg) {
		super(msg);
	}

}
