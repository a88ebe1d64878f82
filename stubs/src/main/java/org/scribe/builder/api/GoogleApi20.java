/*
 * Stand-in: replaces org.scribe.builder.api.GoogleApi20 of the scribe fork that
 * PKOAuth2GoogleDriver was written for (scribe 1.3.7 has only the OAuth 1 GoogleApi). Google's
 * OAuth 2 endpoints; the token request is a POST with grant_type=authorization_code (the
 * drivers' AuthorizationCodeService) and the authorization URL asks for offline access (the fork
 * set both through ServiceBuilder).
 */
package org.scribe.builder.api;

import com.beldevex.services.plugins.oauthdrivers.api.AuthorizationCodeService;

import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

public class GoogleApi20 extends DefaultApi20 {

	private static final String AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/auth?response_type=code&access_type=offline&client_id=%s&redirect_uri=%s";
	private static final String SCOPED_AUTHORIZE_URL = AUTHORIZE_URL + "&scope=%s";
	private static final String ACCESS_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

	@Override
	public String getAccessTokenEndpoint() {
		return ACCESS_TOKEN_URL;
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		if (config.hasScope())
			return String.format(SCOPED_AUTHORIZE_URL, OAuthEncoder.encode(config.getApiKey()),
					OAuthEncoder.encode(config.getCallback()), OAuthEncoder.encode(config.getScope()));
		return String.format(AUTHORIZE_URL, OAuthEncoder.encode(config.getApiKey()), OAuthEncoder.encode(config.getCallback()));
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	/**
	 * Google answers the token request with JSON.
	 */
	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new AuthorizationCodeService(this, config);
	}
}
