/*
 * Exposes an element's children as a plain, untyped list.
 */
package com.beldevex.document.elements;

import java.util.List;

public interface ITicketElementContainer {
	List getElements();
}
