/*
 * Where-expression that names one column and holds two GwtVariant bounds, from and to, for a range
 * test.
 */
package com.beldevex.gwtintf.core;

public class GwtColumnBetween extends GwtWhereExpr {

	String m_columnName;
	GwtVariant m_to;
	GwtVariant m_from;

	public String getColumnName() {
		return m_columnName;
	}

	public void setColumnName(String columnName) {
		m_columnName = columnName;
	}

	/**
	 * Typed as Object although only a GwtVariant or null is stored, so callers must cast.
	 */
	public Object getTo() {
		return m_to;
	}

	public void setTo(GwtVariant to) {
		m_to = to;
	}

	public Object getFrom() {
		return m_from;
	}

	public void setFrom(GwtVariant from) {
		m_from = from;
	}

}
