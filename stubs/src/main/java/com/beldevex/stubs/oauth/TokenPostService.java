/*
 * Stand-in: replaces the OAuth 2 service of the scribe fork that the drivers were written for,
 * which exchanges the authorization code by a form POST carrying grant_type (scribe 1.3.7's
 * OAuth20ServiceImpl sends a GET with query parameters and no grant_type). Used by the
 * stand-ins GoogleApi20 and LocalOAuth2Driver.
 */
package com.beldevex.stubs.oauth;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;

/**
 * OAuth 2 service whose access token request is a POST with the parameters in the form body,
 * grant_type=authorization_code included. Signing and the authorization URL are scribe's.
 */
public class TokenPostService extends OAuth20ServiceImpl {

	public static final String GRANT_TYPE = "grant_type";
	public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";

	private final DefaultApi20 m_api;
	private final OAuthConfig m_config;

	public TokenPostService(DefaultApi20 api, OAuthConfig config) {
		super(api, config);
		m_api = api;
		m_config = config;
	}

	/**
	 * Exchanges the code for an access token. A reply other than 2xx throws with the reply body,
	 * so the caller's error names the provider's reason.
	 */
	@Override
	public Token getAccessToken(Token requestToken, Verifier verifier) {
		OAuthRequest request = new OAuthRequest(m_api.getAccessTokenVerb(), m_api.getAccessTokenEndpoint());
		request.addBodyParameter(OAuthConstants.CLIENT_ID, m_config.getApiKey());
		request.addBodyParameter(OAuthConstants.CLIENT_SECRET, m_config.getApiSecret());
		request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
		request.addBodyParameter(OAuthConstants.REDIRECT_URI, m_config.getCallback());
		request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE);
		if (m_config.hasScope())
			request.addBodyParameter(OAuthConstants.SCOPE, m_config.getScope());
		Response response = request.send();
		if (!response.isSuccessful())
			throw new RuntimeException("Access token request failed with " + response.getCode() + ": " + response.getBody());
		return m_api.getAccessTokenExtractor().extract(response.getBody());
	}
}
