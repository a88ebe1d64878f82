/*
 * Base for grouping contents; DatasetGrouping.setGroupingContent sets the back reference to the
 * owning grouping.
 */
package com.beldevex.document.data;

public class GroupingContent {
	private DatasetGrouping m_grouping;
	
	public DatasetGrouping getGrouping() {
			return m_grouping;
	}
	
	public void setGrouping(DatasetGrouping grouping) {
			m_grouping = grouping;
	}
}
