package com.beldevex.document;

/**
 * Exception extends {@link com.beldevex.document.ETicketProcessorError} and
 * raises when requested collection element is not found.
 * 
 */
public class EElementNotFound extends ETicketProcessorError {

	/**
	 * Unchecked, like every ticket processor error, because the root extends RuntimeException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct new EElementNotFound with defined detail message.
	 * 
	 * @param message the detail message
	 */
	public EElementNotFound(String message) {
		super(message);
	}
}
