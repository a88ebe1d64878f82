/*
 * Record-set item for one grouping. It keeps its DatasetGroupingDef and a grouping-value
 * DataField, along with the inherited calculated fields and child items.
 */
package com.beldevex.document.render.data;

import com.beldevex.commands.DataField;
import com.beldevex.document.elements.DatasetGroupingDef;

public class DatasetGroupingItem extends DataRecordSetItem {

	private DatasetGroupingDef m_definition;
	private DataField m_groupingValue;

	public DataField getGroupingValue() {
		return m_groupingValue;
	}

	public void setGroupingValue(DataField groupingValue) {
		m_groupingValue = groupingValue;
	}

	public DatasetGroupingDef getDefinition() {
		return m_definition;
	}

	public void setDefinition(DatasetGroupingDef definition) {
		m_definition = definition;
	}


}
