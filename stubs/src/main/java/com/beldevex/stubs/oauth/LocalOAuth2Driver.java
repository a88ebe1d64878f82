/*
 * Stand-in: replaces, for runs and tests on this machine, the provider drivers of
 * services.plugins.oauthdrivers (their hosts cannot be reached from here). Same shape as those
 * drivers (scribe service, code exchange, one signed user-info request), aimed at the running
 * LocalOAuthProvider. Named as "driver" in the run-only war/src/run/WEB-INF/conf/auth.json and
 * registered in PKEPOAuth2Drivers by LocalServicesPlugin.
 */
package com.beldevex.stubs.oauth;

import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.services.plugins.oauthdrivers.api.AuthorizationCodeService;
import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import java.io.StringReader;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

public class LocalOAuth2Driver implements IPKOAuth2Driver {

	private static final String SCOPE = "email profile";

	/**
	 * The local provider's endpoints under its base URL.
	 */
	static class LocalApi20 extends DefaultApi20 {
		private final String m_baseUrl;

		LocalApi20(String baseUrl) {
			m_baseUrl = baseUrl;
		}

		@Override
		public String getAccessTokenEndpoint() {
			return m_baseUrl + "/token";
		}

		@Override
		public String getAuthorizationUrl(OAuthConfig config) {
			StringBuilder sb = new StringBuilder(m_baseUrl);
			sb.append("/authorize?response_type=code&client_id=").append(OAuthEncoder.encode(config.getApiKey()));
			sb.append("&redirect_uri=").append(OAuthEncoder.encode(config.getCallback()));
			if (config.hasScope())
				sb.append("&scope=").append(OAuthEncoder.encode(config.getScope()));
			return sb.toString();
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

	@Override
	public String getAuthCodeParamName() {
		return "code";
	}

	private String getBaseUrl() {
		return LocalOAuthProvider.current().getBaseUrl();
	}

	private OAuthService getService(OAuthContext context) {
		return new ServiceBuilder().provider(new LocalApi20(getBaseUrl())).apiKey(context.getApiKey())
				.apiSecret(context.getApiSecret()).scope(SCOPE).callback(context.getCallbackUrl()).build();
	}

	@Override
	public String getAuthorizationUrl(OAuthContext context) {
		return getService(context).getAuthorizationUrl(null);
	}

	@Override
	public OAuthUserInfo verify(OAuthContext context, String authCode) {
		OAuthService service = getService(context);
		Token accessToken = service.getAccessToken(null, new Verifier(authCode));
		OAuthRequest request = new OAuthRequest(Verb.GET, getBaseUrl() + "/userinfo");
		service.signRequest(accessToken, request);
		Response response = request.send();
		if (!response.isSuccessful())
			throw new RuntimeException("User info request failed with " + response.getCode() + ": " + response.getBody());
		return parseResponseBody(response.getBody());
	}

	/**
	 * name and email as strings; either may be missing (OAuthServlet refuses a missing e-mail and
	 * derives a missing name from it).
	 */
	private OAuthUserInfo parseResponseBody(String responseBody) {
		try {
			JSONValue value = new JSONParser(new StringReader(responseBody)).nextValue();
			if (value == null || !value.isObject())
				throw new RuntimeException("The local provider returned unexpected user information: " + responseBody);
			JSONObject userObj = (JSONObject) value;
			return new OAuthUserInfo(string(userObj, "name"), string(userObj, "email"), string(userObj, "picture"), null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String string(JSONObject obj, String key) {
		JSONValue value = obj.get(key);
		if (value != null && !value.isNull() && value.isString())
			return ((JSONString) value).getValue();
		return null;
	}
}
