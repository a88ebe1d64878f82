/*
 * A column expression that carries an array of variant values, null until setValues is called.
 */
package com.beldevex.gwtintf.core;

public class GwtInExpr extends GwtColumnExpr {
	private GwtVariant[] m_values;

	public GwtVariant[] getValues() {
		return m_values;
	}

	public void setValues(GwtVariant[] values) {
		m_values = values;
	}
	
}
