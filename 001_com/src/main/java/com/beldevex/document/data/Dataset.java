package com.beldevex.document.data;

import com.beldevex.document.elements.DatasetDef;

/** 
 * Dataset is a presentation of {@link com.beldevex.document.elements.DatasetDef}.
 * Dataset contents root {@link DatasetGrouping} which groups
 * {@link DatasetRecord}s.
 * 
 */
public class Dataset {
	
	private DatasetDef m_definition;
	
	private DatasetRecord m_parent;
	
	private DatasetGrouping m_root;
	
	private boolean m_hasNextPage = false;
	
	private int m_from;

	public String getUniqueId() {
		// Nested datasets append ":" and the parent record id, so one definition under different
		// rows yields distinct ids.
		String id = getDefinition().getInternalId();
		if(getParent() != null)
			id += ":" + getParent().getId();
		return id;
	}
	
	/**
	 * Returns {@link com.beldevex.document.elements.DatasetDef}
	 * is a Definition of Dataset.
	 * 
	 * @return Definition of Dataset
	 */
	public DatasetDef getDefinition() {
		return m_definition;
	}
	
	/**
	 * Sets Definition of Dataset.
	 * 
	 * @param definition Definition of Dataset
	 */
	public void setDefinition(DatasetDef definition) {
		m_definition = definition;
	}
	
	/**
	 * Gets root {@link DatasetGrouping}.
	 * 
	 * @return root DatasetGrouping
	 */
	public DatasetGrouping getRoot() {
		return m_root;
	}
	
	/**
	 * Sets root {@link DatasetGrouping}.
	 * 
	 * @param root DatasetGrouping
	 */
	public void setRoot(DatasetGrouping root) {
		// Sets the back-link first; a null root throws NullPointerException.
		root.setDataset(this);
		m_root = root;
	}
	
	/**
	 * Gets {@link DatasetRecord} which contents this Dataset.
	 * 
	 * @return {@link DatasetRecord} which contents this Dataset
	 */
	public DatasetRecord getParent() {
		return m_parent;
	}
	
	/**
	 * Sets {@link DatasetRecord} which contents this Dataset.
	 * 
	 * @param parent {@link DatasetRecord} which contents this Dataset.
	 */
	public void setParent(DatasetRecord parent) {
		m_parent = parent;
	}
	

	public int getFrom() {
		return m_from;
	}
	
	public void setFrom(int from) {
		// Negative offsets are clamped to 0, so canPrevPage is false for them.
		if (from<0)
			m_from = 0;
		else
			m_from = from;
	}
	
	public void setHasNextPage(boolean value) {
		m_hasNextPage = value;
	}
	
	public boolean canNextPage() {
		return m_hasNextPage;
	}
	
	
	public boolean canPrevPage() {
		return m_from > 0;
	}
}
