/*
 * Signs a user in through Google's OAuth 2 code flow via Scribe and reads the name, email and
 * picture from the userinfo endpoint. getAuthorizationUrl builds the consent URL without a request
 * token. verify exchanges the code, returned under the code parameter, for an access token, signs
 * one GET and hands the body to parseResponseBody, which builds a fresh OAuthUserInfo.
 */
package com.beldevex.services.plugins.oauthdrivers;

import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.server.srvapi.OAuthUserInfo;

import java.io.StringReader;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.GoogleApi20;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class PKOAuth2GoogleDriver implements IPKOAuth2Driver{

	/**
	 * The scopes are separated by spaces; email and profile are what let the userinfo reply
	 * include the email, name and picture fields read below.
	 */
	private static final String SCOPE = "email profile";
	private static final String REQUEST_URL = "https://www.googleapis.com/oauth2/v3/userinfo";

	@Override
	public String getAuthCodeParamName() {
		return "code";
	}

	/**
	 * GoogleApi20 asks for the authorization_code grant, which matches the code exchanged in
	 * verify, and for offline access (a refresh token as well, but only the access token is used
	 * here).
	 */
	private OAuthService getService(OAuthContext context){
        return new ServiceBuilder()
        		.provider(GoogleApi20.class)
        		.apiKey(context.getApiKey())
        		.apiSecret(context.getApiSecret())
        		.scope(SCOPE)
        		.callback(context.getCallbackUrl())
        		.build();
	}

	@Override
	public String getAuthorizationUrl(final OAuthContext context){
		OAuthService service = getService(context);
		return service.getAuthorizationUrl(null);
	}

	@Override
	public OAuthUserInfo verify(final OAuthContext context, final String authCode) {
		OAuthService service = getService(context);
		Verifier verifier = new Verifier(authCode);
		// A null request token is passed because the OAuth 2 exchange needs only the verifier that
		// holds the code.
		Token accessToken = service.getAccessToken(null, verifier);
		OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL);

		service.signRequest(accessToken, request);
		return parseResponseBody(request.send().getBody());
	}

	private OAuthUserInfo parseResponseBody(String responseBody) {
		System.out.println(responseBody);
		try {
			JSONParser parser = new JSONParser(new StringReader(responseBody));
			JSONValue value = parser.nextValue();
			// Only a JSON object is accepted; any other reply is rejected with the raw body in the
			// message.
			if (value == null || value.isNull() || !(value.isObject())) {
				throw new RuntimeException("Google returned unexpected user information: " + responseBody);
			}
			OAuthUserInfo userInfo = new OAuthUserInfo(null, null, null, null);
			JSONObject userObj = (JSONObject) value;
			value = userObj.get("name");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setUserName(((JSONString) value).getValue());
			}
			value = userObj.get("email");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setEmail(((JSONString) value).getValue());
			}
			// Here picture is a plain string URL, unlike the nested object that the Facebook
			// driver reads.
			value = userObj.get("picture");
			if (value != null && !value.isNull() && value.isString()) {
					userInfo.setPictureUrl(((JSONString) value).getValue());
				}
			return userInfo;
		} catch (Exception e) {
			// Every failure, including the rejection above, reaches the caller of verify as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

}
