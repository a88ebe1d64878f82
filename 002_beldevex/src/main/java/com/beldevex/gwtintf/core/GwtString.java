package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * String variant of an RPC value: order-by columns, where values, resources, headers and the
 * result of a wiki transform.
 */
public class GwtString extends GwtVariant implements IsSerializable {
	private static final long serialVersionUID = 1L;
	private String m_value;

	public GwtString(){}
	public GwtString(String value){m_value = value;}
	public String getValue() {
		return m_value;
	}
	public void setValue(String value) {
		m_value = value;
	}
	@Override
	public String toString() {
		return m_value;
	}
}
