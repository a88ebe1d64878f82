/*
 * Models a dataset macro in a document. Its id, name, visibility and sort order live in a string
 * parameter map, beside filter parameters, a record count, a parent dataset and a list of
 * groupings. Groupings nest by list position, with index 0 outermost, and the record body sits
 * inside the last one. The element tree is never stored: getElementCollection rebuilds it from
 * these parts on each call, and each grouping builds its own level the same way.
 */
package com.beldevex.document.elements;

import com.beldevex.document.TicketUtils;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatasetDef extends TicketElement implements ITicketMacro, ICContainer, Serializable {
	private static final long serialVersionUID = 1447119051766767544L;
	private int m_count = 0;
	
	private List<DatasetGroupingDef> m_groupings = new ArrayList<DatasetGroupingDef>();
	private ArrayList<DatasetParam> m_datasetParams  = new ArrayList<DatasetParam>();
	
	/**
	 * Backs the named macro parameters. getParams hands out this same map, so edits made through
	 * it change the dataset.
	 */
	private HashMap<String, String> m_params = new HashMap<String, String>();

	private TicketDatasetBody m_body = new TicketDatasetBody();
	private DatasetDef m_parentDataset;
	private String m_internalId;

	public String getId() {
		return getParam("id");
	}

	public void setId(String id) {
		m_params.put("id", id);
	}

	public void setName(String name) {
		m_params.put("name", name);
	}

	public String getName() {
		return getParam("name");
	}

	public String getInternalId() {
		return m_internalId;
	}

	public DatasetDef() {
		this(null);
	}

	public DatasetDef(String name) {
		setName(name);
		m_internalId = TicketUtils.generateId(this);
	}

	/**
	 * Sets the grouping's back-reference, which DatasetGroupingDef needs to find its own level.
	 * The order in which groupings are added sets how they nest.
	 */
	public void addGrouping(DatasetGroupingDef grouping) {
		m_groupings.add(grouping);
		grouping.setDataset(this);
	}

	public DatasetGroupingDef groupingByIndex(int index) {
		return m_groupings.get(index);
	}

	public int getGroupingsCount() {
		return m_groupings.size();
	}

	public void addParam(DatasetParam p) {
		m_datasetParams.add(p);
	}

	public ArrayList<DatasetParam> getDatasetParams() {
		return m_datasetParams;
	}
	
	public DatasetDef  getParentDataset() {
		return m_parentDataset;
	}

	public void setParentDataset(DatasetDef  parentDataset) {
		this.m_parentDataset = parentDataset;
	}

	public int getCount(){
		return m_count;
	}
	
	public void setCount(int count){
		m_count = count;
	}

	public void setVisible(boolean visible) {
		m_params.put("visible", (visible ? "1":"0"));
	}

	public boolean isVisible() {
		// Stored as "1" or "0", but "true" in any case also reads as visible. An unset value means
		// hidden.
		String value = getParam("visible");
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public TicketDatasetBody getBody() {
		return m_body;
	}

	public void setBody(TicketDatasetBody body) {
		m_body = body;
	}

	@Override
	public void addElement(TicketElement e) {
	}

	@Override
	public TicketElement getElementAt(int index) {
		return getElementCollection().getElementAt(index);
	}

	// Built on demand from params, the root grouping's header/footer and the next level
	@Override
	public TicketElementCollection getElementCollection() {
		TicketElementCollection c = new TicketElementCollection();
		for (int i = 0; i < m_datasetParams.size(); i++) {
			c.addElement(m_datasetParams.get(i));
		}
		if (m_groupings.size() > 0) {
			DatasetGroupingDef root = m_groupings.get(0);
			if (root.getHeader() != null)
				c.addElement(root.getHeader());
			// With one grouping, the body follows the root header. With two or more, grouping 1
			// follows it, and grouping 1 in turn adds grouping 2 or the body. With no groupings,
			// only the params are added.
			if (m_groupings.size() == 1)
				c.addElement(m_body);
			else
				c.addElement(m_groupings.get(1));
			if (root.getFooter() != null)
				c.addElement(root.getFooter());
		}
		return c;
	}

	@Override
	public int indexOfElement(TicketElement e) {
		return getElementCollection().getIndexOf(e);
	}

	@Override
	public void setElementCollection(TicketElementCollection c) {
	}

	public String getOrderBy() {
		return getParam("orderby");
	}

	public void setOrderBy(String orderBy) {
		m_params.put("orderby",  orderBy);
	}

	@Override
	public String getMacroDefName() {
		return "dataset";
	}
	@Override
	public String getParam(String name) {
		return m_params.get(name);
	}
	@Override
	public HashMap<String, String> getParams() {
		return m_params;
	}

}
