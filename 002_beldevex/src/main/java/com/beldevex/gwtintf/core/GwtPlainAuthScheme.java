package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * User name and password authentication.
 */
public class GwtPlainAuthScheme extends GwtAuthScheme implements IsSerializable {
	private static final long serialVersionUID = 1L;
	private String m_userName;
	private String m_password;

	public GwtPlainAuthScheme(){}
	public String getUserName() {
		return m_userName;
	}
	public void setUserName(String userName) {
		m_userName = userName;
	}
	public String getPassword() {
		return m_password;
	}
	public void setPassword(String password) {
		m_password = password;
	}
}
