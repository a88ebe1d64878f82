package com.beldevex.server.soap;

/**
 * A session id got from login.
 */
public class SessionAuthScheme extends AuthScheme {
	private static final long serialVersionUID = 1L;

	private String m_session;

	public String getSession() {
		return m_session;
	}

	public void setSession(String session) {
		m_session = session;
	}
}
