package com.beldevex.server.soap;

/**
 * A Google sign-in token of the mobile client, with the user data it came with.
 */
public class GoogleTokenScheme extends AuthScheme {
	private static final long serialVersionUID = 1L;

	private String m_token;
	private String m_email;
	private String m_displayName;
	private String m_pictureUrl;

	public String getToken() {
		return m_token;
	}

	public void setToken(String token) {
		m_token = token;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	public String getPictureUrl() {
		return m_pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		m_pictureUrl = pictureUrl;
	}
}
