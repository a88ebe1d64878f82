/*
 * A table cell holding an element collection with forwarding add and lookup methods, and a border
 * type chosen from the TABLE_ constants.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketTableCell  implements ICContainer,Serializable {
	private static final long serialVersionUID = 2350454328166147281L;

	private TicketElementCollection m_items = new TicketElementCollection();    
	
	public final static int TABLE_NO_BORDER		= 0;
    public final static int TABLE_CELL_BORDER	= 1;
    public final static int TABLE_HEADER_BORDER	= 2;
    
    /**
     * A cell made without arguments gets TABLE_CELL_BORDER, not TABLE_NO_BORDER.
     */
    public TicketTableCell(){
    	this(TABLE_CELL_BORDER);
    }
    
    public TicketTableCell(int border){
    	m_border = border;
    }
    
	private int m_border;
	
	public int getBorderType() {
		return m_border;
	}
	public void setBorderType(int type) {
		m_border = type;
	}

	public TicketElementCollection getElementCollection() {
		return m_items;
	}

	/**
	 * Replacing the collection redirects addElement, getElementAt and indexOfElement to the new
	 * one; passing null makes them throw NullPointerException.
	 */
	public void setElementCollection(TicketElementCollection ticketElementCollection) {
		m_items = ticketElementCollection;		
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
