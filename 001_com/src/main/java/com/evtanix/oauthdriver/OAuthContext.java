/*
 * Mutable holder for one OAuth sign-in: provider key, API key and secret, callback URL and a
 * request token, passed to a driver both when it builds the authorization URL and when it verifies
 * the code.
 */
package com.evtanix.oauthdriver;

public class OAuthContext {
	private String m_providerKey;
	private String m_apiKey;
	private String m_apiSecret;
	private String m_callbackUrl;
	/**
	 * Typed as Object, so any caller reading it must cast it back to whatever type the driver
	 * stored.
	 */
	private Object m_requestToken;

	public String getApiKey() {
		return m_apiKey;
	}
	public void setApiKey(String apiKey) {
		m_apiKey = apiKey;
	}
	public String getApiSecret() {
		return m_apiSecret;
	}
	public void setApiSecret(String apiSecret) {
		m_apiSecret = apiSecret;
	}
	public String getCallbackUrl() {
		return m_callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		m_callbackUrl = callbackUrl;
	}
	public String getProviderKey() {
		return m_providerKey;
	}
	public void setProviderKey(String providerKey) {
		m_providerKey = providerKey;
	}
	public Object getRequestToken() {
		return m_requestToken;
	}
	public void setRequestToken(Object requestToken) {
		m_requestToken = requestToken;
	}
}
