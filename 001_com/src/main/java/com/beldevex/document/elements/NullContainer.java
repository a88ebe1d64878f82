/*
 * A TicketContainer with no behaviour of its own; it starts with an empty collection.
 */
package com.beldevex.document.elements;

public class NullContainer extends TicketContainer {
	private static final long serialVersionUID = -5841454061698963498L;
}
