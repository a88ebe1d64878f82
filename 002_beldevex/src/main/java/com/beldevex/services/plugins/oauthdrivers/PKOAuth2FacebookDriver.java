/*
 * Signs a user in through Facebook's OAuth 2 code flow via Scribe and reads the name, email and
 * picture from one Graph API call. getAuthorizationUrl needs no request token, so it passes null.
 * verify trades the returned code for an access token, signs a single GET that asks for the three
 * fields, and parses the reply into a new OAuthUserInfo.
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
import org.scribe.builder.api.FacebookApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class PKOAuth2FacebookDriver implements IPKOAuth2Driver {

	private static final String SCOPE = "email, user_about_me";
	private static final String REQUEST_URL = "https://graph.facebook.com/me?fields=name,email,picture";
	
	@Override
	public String getAuthCodeParamName() {
		return "code";
	}
	private OAuthService getService(OAuthContext context) {
		return new ServiceBuilder().provider(FacebookApi.class).apiKey(context.getApiKey()).apiSecret(context.getApiSecret())
				.scope(SCOPE).callback(context.getCallbackUrl()).build();
	}

	@Override
	public String getAuthorizationUrl(final OAuthContext context) {
		OAuthService service = getService(context);
		// The OAuth 2 flow has no request token, so null is passed here and in the token exchange.
		return service.getAuthorizationUrl(null);
	}

	@Override
	public OAuthUserInfo verify(final OAuthContext context, final String authCode) {
		OAuthService service = getService(context);
		Verifier verifier = new Verifier(authCode);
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
			// Any reply that is not a JSON object is rejected with the raw body; a missing or
			// non-string field simply leaves that property null.
			if (value == null || value.isNull() || !(value.isObject())) {
				throw new RuntimeException("Facebook returned unexpected user information: " + responseBody);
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
			JSONValue pictureValue = userObj.get("picture");
			// The picture URL sits two levels down, at picture.data.url. Each level is checked, so
			// a missing or differently shaped part just leaves the picture unset.
			if (pictureValue != null && !pictureValue.isNull() && pictureValue.isObject()) {
				value = ((JSONObject)pictureValue).get("data");
				if (value != null && !value.isNull() && value.isObject()) {
					value = ((JSONObject)value).get("url");
					if (value != null && !value.isNull() && value.isString()) {
						userInfo.setPictureUrl(((JSONString) value).getValue());
					}
				}
			}
			return userInfo;
		} catch (Exception e) {
			// Parser errors and the rejection above both reach the caller of verify as a
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}
