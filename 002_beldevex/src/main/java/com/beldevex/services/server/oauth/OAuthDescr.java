/*
 * Holds one configured OAuth provider entry: API key and secret, icon, title and the name of the
 * driver class to load. Each value is a plain string with a getter and setter, and stays null
 * until set.
 */
package com.beldevex.services.server.oauth;

public class OAuthDescr {
	String m_apiKey;
	String m_apiSecret;
	String m_icon;
	String m_title;
	String m_driver;

	public String getDriver() {
		return m_driver;
	}
	public void setDriver(String driver) {
		m_driver = driver;
	}
	public String getTitle() {
		return m_title;
	}
	public void setTitle(String title) {
		m_title = title;
	}
	public String getIcon() {
		return m_icon;
	}
	public void setIcon(String icon) {
		m_icon = icon;
	}
	public String getApiSecret() {
		return m_apiSecret;
	}
	public void setApiSecret(String apiSecret) {
		m_apiSecret = apiSecret;
	}
	public String getApiKey() {
		return m_apiKey;
	}
	public void setApiKey(String apiKey) {
		m_apiKey = apiKey;
	}
	
}
