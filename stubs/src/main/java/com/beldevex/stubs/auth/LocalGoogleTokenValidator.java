/*
 * Stand-in: replaces CachedGoogleTokenValidator (asks Google's token info endpoint,
 * www.googleapis.com/oauth2/v3/tokeninfo) behind ICachedGoogleTokenValidator for the mobile
 * client's Google sign-in (GoogleTokenScheme). Accepts exactly the tokens it was given, for the
 * email and application (audience) each one was issued for, until each one's expiry. Pushed in
 * Running mode by LocalServicesPlugin.
 */
package com.beldevex.stubs.auth;

import com.evtanix.auth.ICachedGoogleTokenValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalGoogleTokenValidator implements ICachedGoogleTokenValidator {

	/** token and the email and audience it was issued for -> expiry time in ms */
	private final Map<String, Long> m_tokens = new ConcurrentHashMap<String, Long>();

	/**
	 * Gives a token, as Google would issue it for the email to the application whose OAuth client
	 * id is the audience, valid for the given time from now.
	 */
	public void addToken(String token, String email, String audience, long validForMs) {
		m_tokens.put(token + " " + email + " " + audience, System.currentTimeMillis() + validForMs);
	}

	@Override
	public boolean isTokenValid(String token, String email, String audience) {
		if (null == token)
			return false;
		Long expires = m_tokens.get(token + " " + email + " " + audience);
		return null != expires && expires > System.currentTimeMillis();
	}
}
