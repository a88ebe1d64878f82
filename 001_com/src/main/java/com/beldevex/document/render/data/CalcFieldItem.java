/*
 * Named data item holding one DataField value, read and replaced through getValue and setValue.
 */
package com.beldevex.document.render.data;

import com.beldevex.commands.DataField;

public class CalcFieldItem extends NamedDataItem {

	private DataField m_value;

	public DataField getValue() {
		return m_value;
	}

	public void setValue(DataField value) {
		m_value = value;
	}
}
