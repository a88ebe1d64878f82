/*
 * Abstract serializable base type for document elements; it declares no members of its own.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public abstract class TicketElement implements Serializable {

	private static final long serialVersionUID = 3163965744333703314L;

}
