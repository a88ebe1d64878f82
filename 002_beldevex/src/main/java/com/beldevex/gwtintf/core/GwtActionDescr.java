package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A named action with a free-form string payload; both name and data stay null until set.
 */
public class GwtActionDescr implements IsSerializable {
	private String m_name;
	private String m_data;
	/**
	 * @return the m_data
	 */
	public String getData() {
		return m_data;
	}
	/**
	 * @param data the m_data to set
	 */
	public void setData(String data) {
		m_data = data;
	}
	/**
	 * @return the m_name
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * @param name the m_name to set
	 */
	public void setName(String name) {
		m_name = name;
	}

}
