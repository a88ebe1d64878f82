/*
 * A named definition holding an ordered TicketElementCollection; addElement, getElementAt and
 * indexOfElement all forward to whichever collection is current, so replacing it through
 * setElementCollection redirects them.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketDef implements ICContainer, Serializable{
	
	private static final long serialVersionUID = -7959321033471958264L;
	
	/**
	 * Starts as an empty collection, so adding and lookup work before any collection is set;
	 * passing null to setElementCollection would make them throw NullPointerException.
	 */
	private TicketElementCollection m_items = new TicketElementCollection();
	private String m_name;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public TicketElementCollection getElementCollection(){
		return m_items;
	}
	
	public void setElementCollection(TicketElementCollection ticketElementCollection){
		 m_items = ticketElementCollection;
	}
	
	public static String getClassName(){
		return "TicketDef";
	}

	public void addElement(TicketElement e) {
		m_items.addElement(e);
	}

	public TicketElement getElementAt(int t) {
		return m_items.getElementAt(t);
	}

	public int indexOfElement(TicketElement e) {
		return m_items.getIndexOf(e);
	}
}
