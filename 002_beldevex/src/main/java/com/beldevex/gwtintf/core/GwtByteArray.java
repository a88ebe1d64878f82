package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Binary (BLOB/CLOB) variant. It travels as text: the server stores the string form of the
 * deserialized object, and turns the text back into UTF-8 bytes when it receives one.
 */
public class GwtByteArray extends GwtVariant implements IsSerializable {
	private static final long serialVersionUID = 1L;
	private String m_value;

	public GwtByteArray(){}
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
