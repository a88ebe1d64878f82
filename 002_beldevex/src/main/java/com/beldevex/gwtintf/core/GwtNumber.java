/*
 * A variant that wraps a Number, set through the constructor or setValue.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtNumber extends GwtVariant implements IsSerializable {
	private static final long serialVersionUID = 1L;
	private Number m_value;
	
	public GwtNumber(){}
	public GwtNumber(Number value){m_value = value;}
	public Number getValue() {
		return m_value;
	}
	public void setValue(Number value) {
		m_value = value;
	}
	/**
	 * Throws NullPointerException when no value was set, for example after the no-argument
	 * constructor.
	 */
	@Override
	public String toString() {
		return m_value.toString();
	}
}
