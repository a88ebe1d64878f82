package com.evtanix.oauthdriver;

import com.beldevex.server.srvapi.OAuthUserInfo;

/**
 * Implementations are found through PKEPOAuth2Drivers, which takes this interface as its extension
 * class.
 */
public interface IPKOAuth2Driver {
	/**
	 * Autohorization server: redirect user to authorization url. finally authorization server will redirect user to callback url
	 * @param context
	 * @return
	 */
	public String getAuthorizationUrl( OAuthContext context );
	/**
	 * Callback handler: Use the authcode from the callback to verify user's identity with the reported Provider
	 * @param ctx
	 * @param authCode
	 * @return
	 */
	public OAuthUserInfo verify( OAuthContext ctx, String authCode);
	/**
	 * Returns parameter name ("oauth_verifier", "code", ...)
	 * @return
	 */
	public String getAuthCodeParamName();
}
