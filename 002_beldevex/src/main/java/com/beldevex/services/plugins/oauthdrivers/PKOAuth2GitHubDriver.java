/*
 * Signs a user in through GitHub's OAuth 2 code flow via Scribe and gathers profile data from two
 * API calls. verify exchanges the callback code for an access token. It then sends signed GETs,
 * first to the user endpoint and then to the emails endpoint, and passes each body to a parser
 * that fills one shared OAuthUserInfo. The order matters: the emails parser runs second and may
 * overwrite the email taken from the profile.
 */
package com.beldevex.services.plugins.oauthdrivers;

import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.server.srvapi.OAuthUserInfo;

import java.io.StringReader;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.GithubApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class PKOAuth2GitHubDriver implements IPKOAuth2Driver {

	/**
	 * The user:email scope lets the second call read the account's email addresses.
	 */
	private static final String SCOPE = "user:email";
	private static final String REQUEST_URL = "https://api.github.com/user";
	private static final String REQUEST_URL2 = "https://api.github.com/user/emails";


	@Override
	public String getAuthCodeParamName() {
		return "code";
	}

	private OAuthService getService(OAuthContext context) {
		return new ServiceBuilder().provider(GithubApi.class).apiKey(context.getApiKey()).apiSecret(context.getApiSecret())
				.scope(SCOPE).callback(context.getCallbackUrl()).build();
	}

	@Override
	public String getAuthorizationUrl(final OAuthContext context) {
		OAuthService service = getService(context);
		return service.getAuthorizationUrl(null);
	}

	@Override
	public OAuthUserInfo verify(final OAuthContext context, final String authCode) {
		OAuthService service = getService(context);
		Verifier verifier = new Verifier(authCode);
		Token accessToken = service.getAccessToken(null, verifier);
		// All fields start null, and each parser sets only what it finds, so a field missing from
		// both replies stays null.
		OAuthUserInfo result = new OAuthUserInfo(null, null, null, null);
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL);
			service.signRequest(accessToken, request);
			addUserInfo(result, request.send().getBody());
		}
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL2);
			service.signRequest(accessToken, request);
			addEmailInfo(result, request.send().getBody());
		}
		return result;
	}

	private void addUserInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			JSONParser parser = new JSONParser(new StringReader(responseBody));
			JSONValue value = parser.nextValue();
			// A reply that is not a JSON object aborts sign-in with the raw body in the message;
			// the catch below wraps that exception again.
			if (value == null || value.isNull() || !(value.isObject())) {
				throw new RuntimeException("GitHub returned unexpected user information: " + responseBody);
			}
			JSONObject userObj = (JSONObject) value;
			value = userObj.get("name");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setUserName(((JSONString) value).getValue());
			}
			value = userObj.get("email");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setEmail(((JSONString) value).getValue());
			}
			value = userObj.get("avatar_url");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setPictureUrl(((JSONString) value).getValue());
			}
		} catch (Exception e) {
			// Any failure, including the rejection above, reaches the caller of verify as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	private void addEmailInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			JSONParser parser = new JSONParser(new StringReader(responseBody));
			JSONValue value = parser.nextValue();
			if (value == null || value.isNull() || !(value.isArray())) {
				throw new RuntimeException("GitHub returned unexpected emails information: " + responseBody);
			}
			JSONArray jsonArray = (JSONArray) value;
			// Only the first array element is used, and only when it is a plain string; with an
			// empty array or any other element type, the email from the profile call is kept.
			if (jsonArray.size() > 0) {
				value = jsonArray.get(0);
				if (value != null && !value.isNull() && value.isString()) {
					userInfo.setEmail(((JSONString) value).getValue());
				}
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
