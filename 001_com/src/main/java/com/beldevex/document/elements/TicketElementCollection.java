package com.beldevex.document.elements;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ordered list of elements. Order follows adds and inserts, and duplicates are allowed.
 */
public class TicketElementCollection implements Serializable {

	private static final long serialVersionUID = 8545770405732194957L;
	private ArrayList<TicketElement> ticketElementCollection = new ArrayList<TicketElement>();

	/**
	 * Get a element from the list by index
	 * @param index - int
	 * @return TicketElement
	 */
	public TicketElement getElementAt(int index) {
		return ticketElementCollection.get(index);
	}

	/**
	 * Get the list's length.
	 * @return int - size
	 */
	public int size() {
		return ticketElementCollection.size();
	}

	/**
	 * Get a index of the element from the list
	 * @param element - TicketElement
	 * @return int - index
	 */
	public int getIndexOf(TicketElement element) {
		// Returns -1 when the element is absent. Otherwise returns the first match by equals.
		return ticketElementCollection.indexOf(element);
	}

	/**
	 * Add the element to end of the list
	 * @param element - TicketElement
	 */
	public void addElement(TicketElement element) {
		ticketElementCollection.add(element);
	}

	/**
	 * Insert the element into the list at the given index
	 * @param index - int 
	 * @param element - TicketElement
	 */
	public void addElement(int index, TicketElement element) {
		// Index may equal size() to append. Outside 0..size() it throws IndexOutOfBoundsException.
		ticketElementCollection.add(index, element);
	}

	/**
	 * delete an element from the list by index
	 * @param index - int
	 */
	public void deleteElement(int index) {
		// Later elements shift down by one index.
		ticketElementCollection.remove(index);
	}
}
