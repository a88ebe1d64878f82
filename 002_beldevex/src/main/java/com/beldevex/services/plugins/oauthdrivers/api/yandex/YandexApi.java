package com.beldevex.services.plugins.oauthdrivers.api.yandex;

import com.beldevex.services.plugins.oauthdrivers.api.AuthorizationCodeService;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * Yandex OAuth 2 end points. The token is requested by a POST carrying
 * grant_type=authorization_code in its body; the answer is JSON. Signed requests
 * carry the token in the "Authorization: OAuth" header.
 */
public class YandexApi extends DefaultApi20 {
	private static final String AUTHORIZE_URL = "https://oauth.yandex.ru/authorize?response_type=code&client_id=%s";
	private static final String ACCESS_TOKEN_URL = "https://oauth.yandex.ru/token";

	@Override
	public String getAccessTokenEndpoint() {
		return ACCESS_TOKEN_URL;
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		String url = String.format(AUTHORIZE_URL, OAuthEncoder.encode(config.getApiKey()));
		if (config.getCallback() != null && !OAuthConstants.OUT_OF_BAND.equals(config.getCallback())) {
			url += "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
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
		return new AuthorizationCodeService(this, config) {
			@Override
			public void signRequest(Token accessToken, OAuthRequest request) {
				super.signRequest(accessToken, request);
				request.addHeader("Authorization", "OAuth " + accessToken.getToken());
			}
		};
	}
}
