/*
 * Common base of header and footer. It holds a stored element collection and a link to a grouping,
 * which getParent returns as set.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public abstract class TicketDatasetGroupingSummaryDef extends TicketElement implements ICContainer, Serializable {
	private static final long serialVersionUID = -6952871787396089363L;
	
	/**
	 * Has no default value. The HeaderDef and FooterDef constructors set it, and any other
	 * subclass must set it before addElement or any lookup.
	 */
	private TicketElementCollection m_items;
	private DatasetGroupingDef m_parent;
	
	public DatasetGroupingDef getParent(){
		return m_parent;
	}
	
	public void setParent(DatasetGroupingDef parent){
		m_parent = parent;
	}

	@Override
	public TicketElementCollection getElementCollection(){
		return m_items;
	}
	
	@Override
	public void setElementCollection(TicketElementCollection items){
		m_items = items;
	}

	@Override
	public void addElement(TicketElement e) {
		m_items.addElement(e);
	}

	@Override
	public TicketElement getElementAt(int index) {
		return m_items.getElementAt(index);
	}

	@Override
	public int indexOfElement(TicketElement e) {
		return m_items.getIndexOf(e);
	}

}
