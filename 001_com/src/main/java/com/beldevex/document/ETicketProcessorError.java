package com.beldevex.document;

/**
 * Root class for ticket processor exceptions.
 * 
 */
public class ETicketProcessorError extends RuntimeException {

	/**
	 * Extends RuntimeException, so callers need not declare or catch subclasses.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct new ETicketProcessorError with defined detail message.
	 * 
	 * @param message the detail message
	 */
	public ETicketProcessorError(String message) {
		super(message);
	}

}
