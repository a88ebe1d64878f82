/*
 * Unchecked exception that carries only a message text.
 */
package com.beldevex.workflow;

public class EUserMessage extends RuntimeException {

	public EUserMessage(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
