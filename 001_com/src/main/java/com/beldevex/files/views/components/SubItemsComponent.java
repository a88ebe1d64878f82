/*
 * Sub-items section of a view: a display mode, a default type name for child items, a label and
 * ordered flat-list columns. All fields start null except the empty column list, and
 * FileViewDescriptor sets the ones each file type needs through the setters.
 */
package com.beldevex.files.views.components;

import com.beldevex.files.views.components.core.FileViewComponent;

import java.util.ArrayList;
import java.util.List;

public class SubItemsComponent extends FileViewComponent {

	SubItemsComponentMode m_mode;
	String m_defaultItemType;
	String m_subItemsLabel;
	
	/**
	 * Columns in insertion order; duplicates are kept.
	 */
	List<SubItemsFlatListColumn> m_flatListColumns = new ArrayList<SubItemsFlatListColumn>();

	
	public String getDefaultItemType() {
		return m_defaultItemType;
	}

	public void setDefaultItemType(String defaultItemType) {
		this.m_defaultItemType = defaultItemType;
	}

	public SubItemsComponentMode getMode() {
		return m_mode;
	}

	public void setMode(SubItemsComponentMode mode) {
		this.m_mode = mode;
	}

	public void addFlatListColumn(SubItemsFlatListColumn column) {
		m_flatListColumns.add(column);
	}

	public String getSubItemsLabel() {
		return m_subItemsLabel;
	}

	public void setSubItemsLabel(String subItemsLabelKey) {
		this.m_subItemsLabel = subItemsLabelKey;
	}
	
}
