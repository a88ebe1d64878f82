/*
 * Signs a user in through Yandex with the project's YandexApi provider for Scribe and reads
 * profile data from the login info endpoint. verify exchanges the code for an access token, signs
 * one GET, and lets addUserInfo fill a shared OAuthUserInfo, which it then returns.
 */
package com.beldevex.services.plugins.oauthdrivers;

import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.services.plugins.oauthdrivers.api.yandex.YandexApi;

import java.io.StringReader;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class PKOAuth2YandexDriver  implements IPKOAuth2Driver{

	private static final String REQUEST_URL = "https://login.yandex.ru/info";


	@Override
	public String getAuthCodeParamName() {
		return "code";
	}

	/**
	 * Unlike the other drivers, this one sets no scope or callback, so the service is built from
	 * the key and secret alone.
	 */
	private OAuthService getService(OAuthContext context){
        return new ServiceBuilder()
        		.provider(YandexApi.class)
        		.apiKey(context.getApiKey())
        		.apiSecret(context.getApiSecret())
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
		Token accessToken = service.getAccessToken(null, verifier);
		OAuthRequest request = new OAuthRequest(Verb.GET, REQUEST_URL);

		OAuthUserInfo result = new OAuthUserInfo(null, null, null, null);

		{
			service.signRequest(accessToken, request);
			addUserInfo(result, request.send().getBody());
		}

		return result;
	}

	private void addUserInfo(OAuthUserInfo userInfo, String responseBody) {
		System.out.println(responseBody);
		try {
			JSONParser parser = new JSONParser(new StringReader(responseBody));
			JSONValue value = parser.nextValue();
			// Anything other than a JSON object aborts sign-in with the raw body in the message.
			if (value == null || value.isNull() || !(value.isObject())) {
				throw new RuntimeException("GitHub returned unexpected user information: " + responseBody);
			}
			JSONObject userObj = (JSONObject) value;
			value = userObj.get("real_name");
			if (value != null && !value.isNull() && value.isString()) {
				userInfo.setUserName(((JSONString) value).getValue());
			}
			// display_name is the fallback and is read only when real_name was missing, not a
			// string, or empty. For example, real_name "" and display_name "user1" give the user
			// name "user1".
			if (userInfo.getUserName() == null || userInfo.getUserName().length() == 0) {
				value = userObj.get("display_name");
				if (value != null && !value.isNull() && value.isString()) {
					userInfo.setUserName(((JSONString) value).getValue());
				}
			}
			// The email comes from default_email rather than email, and the picture from
			// avatar_url; either stays null if it is absent.
			value = userObj.get("default_email");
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

}
