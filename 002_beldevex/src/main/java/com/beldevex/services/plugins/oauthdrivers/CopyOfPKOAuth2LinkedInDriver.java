/*
 * Signs a user in through LinkedIn with the three-legged OAuth 1.0a flow of Scribe's LinkedInApi
 * and turns the profile replies into an OAuthUserInfo. getAuthorizationUrl fetches a request
 * token, keeps it in the OAuthContext and returns the page to send the user to. verify must later
 * run with that same context: it reads the token back and trades it, together with the returned
 * verifier, for an access token. It then makes two signed GET calls, one for the profile and one
 * for the email address, and each parser fills fields of one shared result.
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
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class CopyOfPKOAuth2LinkedInDriver implements IPKOAuth2Driver {

	private static final String SCOPE = "r_basicprofile r_emailaddress";
	private static final String REQUEST_URL = "https://api.linkedin.com/v1/people/~";
	private static final String REQUEST_URL2 = "https://api.linkedin.com/v1/people/~/email-address";


	@Override
	public String getAuthCodeParamName() {
		// The verifier comes back under the OAuth 1.0a parameter name, not the code parameter the
		// other drivers read.
		return "oauth_verifier";
	}

	/**
	 * A new Scribe service is built on each call; between the authorization and verify steps only
	 * the context carries state.
	 */
	private OAuthService getService(OAuthContext context) {
		return new ServiceBuilder().provider(LinkedInApi.class).apiKey(context.getApiKey()).apiSecret(context.getApiSecret())
				.scope(SCOPE).callback(context.getCallbackUrl()).build();
	}

	@Override
	public String getAuthorizationUrl(final OAuthContext context) {
		OAuthService service = getService(context);
		Token requestToken = service.getRequestToken();
		context.setRequestToken(requestToken);
		return service.getAuthorizationUrl(requestToken);
	}

	@Override
	public OAuthUserInfo verify(final OAuthContext context, final String authCode) {
		OAuthService service = getService(context);
		Verifier oauthVerifier = new Verifier(authCode);
		// The cast relies on getAuthorizationUrl having stored a Scribe Token in this same
		// context, so without that step the exchange has no request token.
		Token requestToken = (Token) context.getRequestToken();
		
		Token accessToken = service.getAccessToken(requestToken, oauthVerifier);
		OAuthUserInfo result = new OAuthUserInfo(null, null, null, null);
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL);
			service.signRequest(accessToken, request);
			addUserInfo(result, request.send().getBody());
		}
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL2);
			service.signRequest(accessToken, request);
			// This runs after addUserInfo, so an email found here replaces any email taken from
			// the profile body.
			addEmailInfo(result, request.send().getBody());
		}
		return result;
	}

	private void addUserInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			JSONParser parser = new JSONParser(new StringReader(responseBody));
			JSONValue value = parser.nextValue();
			// Anything other than a JSON object aborts sign-in with an exception that carries the
			// raw body.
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
			// Only the first element counts, and only if it is a plain string; an empty array or a
			// non-string entry leaves the email as it was.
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
