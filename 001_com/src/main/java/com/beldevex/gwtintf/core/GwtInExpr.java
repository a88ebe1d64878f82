/*
 * Where-expression that tests a column against an array of GwtVariant values; the array stays null
 * until set.
 */
package com.beldevex.gwtintf.core;

public class GwtInExpr extends GwtWhereExpr {
	private String columnName;
	private GwtVariant[] m_values;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public GwtVariant[] getValues() {
		return m_values;
	}

	public void setValues(GwtVariant[] values) {
		m_values = values;
	}

}
