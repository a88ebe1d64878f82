package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * A workflow action: the simple class name of the Action and its data.
 */
public class ActionDescr implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_name;
	private String m_data;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getData() {
		return m_data;
	}

	public void setData(String data) {
		m_data = data;
	}
}
