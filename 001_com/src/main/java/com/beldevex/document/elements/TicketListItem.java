/*
 * One entry of a list: an element collection with forwarding add and lookup methods, a marker type
 * and an indent level.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketListItem implements ICContainer,
		Serializable {
	private static final long serialVersionUID = -1918161684671510631L;
	private TicketElementCollection m_items;
	
	private int m_type;
	
	/**
	 * Defaults to 1 rather than 0 for items that are never given an indent.
	 */
	private int m_indent = 1;

	/**
	 * Defaults the marker type to TicketList.LIST_CHAR1 by delegating to the typed constructor,
	 * which also creates the empty element collection both constructors rely on.
	 */
	public TicketListItem(){
		this(TicketList.LIST_CHAR1);
	}
	
	public TicketListItem(int type){
		m_items = new TicketElementCollection();
		m_type = type;
	}
	
	public TicketElementCollection getElementCollection() {
		return m_items;
	}

	public void setElementCollection(TicketElementCollection ticketElementCollection) {
		m_items=ticketElementCollection;
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

	public int getIndent() {
		return m_indent;
	}

	public void setIndent(int indent) {
		this.m_indent = indent;
	}

	public void addElement(TicketElement e) {
		m_items.addElement(e);
	}

	public int indexOfElement(TicketElement e) {
		return m_items.getIndexOf(e);
	}

	public TicketElement getElementAt(int t) {
		return m_items.getElementAt(t);
	}

}
