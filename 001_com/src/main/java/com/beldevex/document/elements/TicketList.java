/*
 * An element holding an ordered list of TicketListItem entries plus a type that selects one of the
 * LIST_CHAR markers.
 */
package com.beldevex.document.elements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketList extends TicketElement implements ITicketElementContainer,
		Serializable {

	private static final long serialVersionUID = 2420688899631419640L;


	public final static int LIST_CHAR1 	= 1 ;
	public final static int LIST_CHAR2 	= 2 ;
	public final static int LIST_CHAR3	= 3 ;
	private List<TicketListItem> m_items = new ArrayList<TicketListItem>();

	private int m_type;

	public void add(TicketListItem item) {
		m_items.add(item);
	}

	public int getItemCount() {
		return m_items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for numbers outside 0 to getItemCount()-1.
	 */
	public TicketListItem getItem(int itemNumber) {
		return (TicketListItem) m_items.get(itemNumber);
	}

	/**
	 * Returns the backing list itself, so adding or removing through it changes this list.
	 */
	public List<TicketListItem> getElements() {
		return m_items;
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

}
