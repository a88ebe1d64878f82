/*
 * A where-expression that holds one query string, null until setQuery is called.
 */
package com.beldevex.gwtintf.core;

public class GwtTextFieldsQuery extends GwtWhereExpr {
	String m_query;

	public String getQuery() {
		return m_query;
	}

	public void setQuery(String query) {
		m_query = query;
	}
	
}
