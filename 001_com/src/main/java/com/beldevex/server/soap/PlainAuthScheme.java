package com.beldevex.server.soap;

/**
 * User name and password (the password may be its MD5 hash).
 */
public class PlainAuthScheme extends AuthScheme {
	private static final long serialVersionUID = 1L;

	private String m_userName;
	private String m_password;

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
