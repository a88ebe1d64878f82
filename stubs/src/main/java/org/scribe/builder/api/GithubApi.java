/*
 * Stand-in: replaces org.scribe.builder.api.GithubApi of the scribe fork that
 * PKOAuth2GitHubDriver was written for (not in scribe 1.3.7). GitHub's OAuth 2 endpoints; the
 * token reply is form-encoded, which scribe's default OAuth 2 service and extractor read.
 */
package org.scribe.builder.api;

import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

public class GithubApi extends DefaultApi20 {

	private static final String AUTHORIZE_URL = "https://github.com/login/oauth/authorize?client_id=%s&redirect_uri=%s";
	private static final String SCOPED_AUTHORIZE_URL = AUTHORIZE_URL + "&scope=%s";
	private static final String ACCESS_TOKEN_URL = "https://github.com/login/oauth/access_token";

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
}
