package com.beldevex.server.srvapi;

/**
 * User data given by an OAuth provider.
 */
public class OAuthUserInfo {
	private String m_userName;
	private String m_email;
	private String m_pictureUrl;
	private String m_providerName;

	public OAuthUserInfo(String userName, String email, String pictureUrl, String providerName) {
		m_userName = userName;
		m_email = email;
		m_pictureUrl = pictureUrl;
		m_providerName = providerName;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		m_userName = userName;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public String getPictureUrl() {
		return m_pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		m_pictureUrl = pictureUrl;
	}

	public String getProviderName() {
		return m_providerName;
	}

	public void setProviderName(String providerName) {
		m_providerName = providerName;
	}
}
