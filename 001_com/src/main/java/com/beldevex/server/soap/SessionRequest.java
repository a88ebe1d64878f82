package com.beldevex.server.soap;

/**
 * A request made in the name of a user, who is known by the auth scheme.
 */
public class SessionRequest extends BasicRequest {
	private static final long serialVersionUID = 1L;

	private AuthScheme m_scheme;

	public AuthScheme getScheme() {
		return m_scheme;
	}

	public void setScheme(AuthScheme scheme) {
		m_scheme = scheme;
	}
}
