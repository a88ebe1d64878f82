/*
 * Lets a document element hold child elements that can be added, read by index and found by
 * position.
 */
package com.beldevex.document.elements;

public interface ICContainer {
	void addElement(TicketElement e);
	TicketElement getElementAt(int index);
	TicketElementCollection getElementCollection();
	void setElementCollection(TicketElementCollection c);
	int indexOfElement(TicketElement e);
}
