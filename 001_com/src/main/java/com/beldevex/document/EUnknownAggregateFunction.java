package com.beldevex.document;

/**
 * Exception extends {@link com.beldevex.document.ETicketProcessorError} and
 * raises when the aggregate function of a field definition is unknown
 * and can not be processed.
 * 
 */
public class EUnknownAggregateFunction extends ETicketProcessorError {

	/**
	 * Thrown by AggregateFunction for any function other than "sum".
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct new EUnknownAggregateFunction with defined detail message.
	 * 
	 * @param message the detail message
	 */
	public EUnknownAggregateFunction(String message) {
		super(message);
	}

}
