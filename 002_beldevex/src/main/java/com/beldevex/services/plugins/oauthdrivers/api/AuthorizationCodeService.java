package com.beldevex.services.plugins.oauthdrivers.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;

/**
 * OAuth 2 service that exchanges the authorization code as the providers expect it: a request
 * (of the API's token verb) to the token end point with grant_type=authorization_code, the code,
 * the callback when one is set, and the client id and secret in its body.
 */
public class AuthorizationCodeService extends OAuth20ServiceImpl {
	private final DefaultApi20 m_api;
	private final OAuthConfig m_config;

	public AuthorizationCodeService(DefaultApi20 api, OAuthConfig config) {
		super(api, config);
		m_api = api;
		m_config = config;
	}

	@Override
	public Token getAccessToken(Token requestToken, Verifier verifier) {
		OAuthRequest request = new OAuthRequest(m_api.getAccessTokenVerb(), m_api.getAccessTokenEndpoint());
		request.addBodyParameter("grant_type", "authorization_code");
		request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
		if (m_config.getCallback() != null && !OAuthConstants.OUT_OF_BAND.equals(m_config.getCallback())) {
			request.addBodyParameter(OAuthConstants.REDIRECT_URI, m_config.getCallback());
		}
		request.addBodyParameter(OAuthConstants.CLIENT_ID, m_config.getApiKey());
		request.addBodyParameter(OAuthConstants.CLIENT_SECRET, m_config.getApiSecret());
		return m_api.getAccessTokenExtractor().extract(request.send().getBody());
	}
}
