/*
 * One grouping level of a dataset, keyed by a field name and wrapped in an optional header and
 * footer. Its element collection is built on each call from its header, the next level down and
 * its footer. It therefore needs its dataset set first, which DatasetDef.addGrouping does.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class DatasetGroupingDef extends TicketElement implements ICContainer, Serializable {
	private static final long serialVersionUID = 2486188748487935226L;

	private String	m_fieldName;
	private HeaderDef m_header = null;
	private FooterDef m_footer = null;
	private DatasetDef m_dataset = null;

	public DatasetGroupingDef(){
		m_fieldName = null;
	}
	
	public DatasetGroupingDef(String name){
		m_fieldName = name;
	}
	
	public String getGroupingFieldName() {
		return m_fieldName;
	}
	public void setFieldName(String groupingFieldName) {
		m_fieldName = groupingFieldName;
	}
	
	public FooterDef getFooter() {
		return m_footer;
	}
	
	public void setFooter(FooterDef footer) {
		this.m_footer = footer;
	}
	
	public HeaderDef getHeader() {
		return m_header;
	}
	
	public void setHeader(HeaderDef header) {
		this.m_header = header;
	}
	public DatasetDef getDataset() {
		return m_dataset;
	}

	public void setDataset(DatasetDef dataset) {
		this.m_dataset = dataset;
	}
	
	/**
	 * Found by identity, not equals. Returns -1 if this grouping is not in the dataset's list.
	 */
	private int groupingIndex(){
		for(int i = 0; i < m_dataset.getGroupingsCount(); i++){
			if (m_dataset.groupingByIndex(i) == this)
				return i;
		}
		return -1;
	}

	@Override
	public TicketElementCollection getElementCollection() {
		TicketElementCollection c = new TicketElementCollection();
		if (m_header != null)
			c.addElement(m_header);
		int index = groupingIndex();
		// The last level holds the body. With three groupings, index 1 adds grouping 2 and index 2
		// adds the body.
		if (index == m_dataset.getGroupingsCount() - 1)
			c.addElement(m_dataset.getBody());
		else
			c.addElement(m_dataset.groupingByIndex(index + 1));
		if (m_footer != null)
			c.addElement(m_footer);
		return c;
	}

	@Override
	public void addElement(TicketElement e) {
	}

	@Override
	public TicketElement getElementAt(int index) {
		// Rebuilt for each lookup, as in indexOfElement.
		return getElementCollection().getElementAt(index);
	}

	@Override
	public int indexOfElement(TicketElement e) {
		return getElementCollection().getIndexOf(e);
	}

	@Override
	public void setElementCollection(TicketElementCollection c) {
	}
}
