/*
 * Where-expression that holds only the name of a column to test for a non-null value.
 */
package com.beldevex.gwtintf.core;

public class GwtNotNullExpr extends GwtWhereExpr {
	private String m_columnName;

	public String getColumnName() {
		return m_columnName;
	}

	public void setColumnName(String columnName) {
		m_columnName = columnName;
	}

}
