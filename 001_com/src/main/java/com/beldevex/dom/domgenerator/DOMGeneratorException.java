/*
 * Unchecked exception that carries only a message, for DOM generation failures.
 */
package com.beldevex.dom.domgenerator;

public class DOMGeneratorException extends RuntimeException {

	private static final long serialVersionUID = -2340577275962952373L;

	public DOMGeneratorException(String message) {
		super(message);
	}
}
