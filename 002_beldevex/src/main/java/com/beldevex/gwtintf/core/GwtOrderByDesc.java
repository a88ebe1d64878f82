/*
 * A variant that holds one field name as a string, null until setOrderByField is called.
 */
package com.beldevex.gwtintf.core;

public class GwtOrderByDesc extends GwtVariant{
	private String m_orderByField;

	public String getOrderByField() {
		return m_orderByField;
	}

	public void setOrderByField(String orderByField) {
		m_orderByField = orderByField;
	}
	
}
