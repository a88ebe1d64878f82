/*
 * Record-set item for a dataset, linked to its DatasetDef and to a parent DatasetRecordItem, whose
 * inner-dataset list holds DatasetItem objects for nesting.
 */
package com.beldevex.document.render.data;

import com.beldevex.document.elements.DatasetDef;

public class DatasetItem extends DataRecordSetItem {

	private DatasetRecordItem m_parentRecord;
	private DatasetDef m_definition;

	public DatasetRecordItem getParentRecord() {
		return m_parentRecord;
	}

	public void setParentRecord(DatasetRecordItem parent) {
		m_parentRecord = parent;
	}

	public DatasetDef getDefinition() {
		return m_definition;
	}

	public void setDefinition(DatasetDef definition) {
		m_definition = definition;
	}

}
