package com.beldevex.server.soap;

/**
 * A user signed in through an OAuth provider, known by the OAuth id.
 */
public class OAuthScheme extends AuthScheme {
	private static final long serialVersionUID = 1L;

	private String m_oAuthId;

	public OAuthScheme() {
	}

	public OAuthScheme(String oauthId) {
		m_oAuthId = oauthId;
	}

	public String getOAuthId() {
		return m_oAuthId;
	}

	public void setOAuthId(String oAuthId) {
		m_oAuthId = oAuthId;
	}
}
