package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * A name and a value.
 */
public class NamedVar implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_name;
	private Object m_value;

	public NamedVar() {
	}

	public NamedVar(String name, Object value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public Object getValue() {
		return m_value;
	}

	public void setValue(Object value) {
		m_value = value;
	}

	@Override
	public String toString() {
		return m_name + "=" + m_value;
	}
}
