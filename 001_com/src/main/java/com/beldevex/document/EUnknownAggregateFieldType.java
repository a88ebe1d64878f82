package com.beldevex.document;

/**
 * Exception extends {@link com.beldevex.document.ETicketProcessorError} and
 * raises when type of {@link com.beldevex.document.data.AggregateField} is unknown 
 * and its value can not be calculated.
 * 
 */
public class EUnknownAggregateFieldType extends ETicketProcessorError {

	/**
	 * Thrown by AggregateFunction when the first record's value is neither Integer nor Double.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct new EUnknownAggregateFieldType with defined detail message.
	 * 
	 * @param message the detail message
	 */
	public EUnknownAggregateFieldType(String message) {
		super(message);
	}

}
