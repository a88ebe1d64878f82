/*
 * Unchecked exception for an invalid document tree, carrying only a message.
 */
package com.beldevex.dom;

public class EWrongDOMException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EWrongDOMException(String log) {
		super(log);
	}
	
}
