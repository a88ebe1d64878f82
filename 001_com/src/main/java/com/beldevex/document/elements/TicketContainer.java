/*
 * Base for elements that keep their children in one stored collection and pass every ICContainer
 * call to it.
 */
package com.beldevex.document.elements;

public abstract class TicketContainer extends TicketElement implements ICContainer {
	private static final long serialVersionUID = 1L;
	private TicketElementCollection m_items;
	
	{
		// Runs for every subclass, so a new container never has a null collection.
		// setElementCollection replaces it.
		m_items = new TicketElementCollection();
	}
	
	@Override
	public void addElement(TicketElement e) {
		m_items.addElement(e);
	}

	@Override
	public TicketElement getElementAt(int i) {
		return m_items.getElementAt(i);
	}

	@Override
	public TicketElementCollection getElementCollection() {
		return m_items;
	}

	@Override
	public void setElementCollection(TicketElementCollection c) {
		m_items = c;
	}

	@Override
	public int indexOfElement(TicketElement e) {
		return m_items.getIndexOf(e);
	}
}
