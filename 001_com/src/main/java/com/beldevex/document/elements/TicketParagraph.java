/*
 * A paragraph element that adds no members to TicketContainer; it differs only by its type.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketParagraph extends TicketContainer implements Serializable {
	private static final long serialVersionUID = -3334225867330903287L;

}
