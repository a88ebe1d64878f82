/*
 * Named data item holding one DataField, exposed through getData and setData.
 */
package com.beldevex.document.render.data;

import com.beldevex.commands.DataField;

public class DatasetFieldItem extends NamedDataItem {

	private DataField m_data;

	public DataField getData() {
		return m_data;
	}

	public void setData(DataField data) {
		m_data = data;
	}
	
	
}
