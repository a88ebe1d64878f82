package com.beldevex.services.plugins.oauthdrivers.api.linkedin;

import java.util.UUID;

import com.beldevex.services.plugins.oauthdrivers.api.AuthorizationCodeService;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * LinkedIn OAuth 2 end points. The token is requested by a POST carrying
 * grant_type=authorization_code in its body; the answer is JSON.
 */
public class LinkedInApi20 extends DefaultApi20 {
	private static final String AUTHORIZE_URL = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id=%s&redirect_uri=%s&state=%s";
	private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";

	@Override
	public String getAccessTokenEndpoint() {
		return ACCESS_TOKEN_URL;
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		String url = String.format(AUTHORIZE_URL, OAuthEncoder.encode(config.getApiKey()),
				OAuthEncoder.encode(config.getCallback()), UUID.randomUUID().toString());
		if (config.hasScope()) {
			url += "&scope=" + OAuthEncoder.encode(config.getScope());
		}
		return url;
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new AuthorizationCodeService(this, config);
	}
}
