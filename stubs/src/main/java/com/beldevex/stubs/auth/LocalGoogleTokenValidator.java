/*
 * Stand-in: replaces CachedGoogleTokenValidator (asks Google's token info endpoint,
 * www.googleapis.com/oauth2/v3/tokeninfo) behind ICachedGoogleTokenValidator for the mobile
 * client's Google sign-in (GoogleTokenScheme). Accepts exactly the tokens it was given, until
 * each one's expiry. Pushed in Running mode by LocalServicesPlugin.
 */
package com.beldevex.stubs.auth;

import com.evtanix.auth.ICachedGoogleTokenValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalGoogleTokenValidator implements ICachedGoogleTokenValidator {

	/** token -> expiry time in ms */
	private final Map<String, Long> m_tokens = new ConcurrentHashMap<String, Long>();

	/**
	 * Gives a token, as Google would issue it, valid for the given time from now.
	 */
	public void addToken(String token, long validForMs) {
		m_tokens.put(token, System.currentTimeMillis() + validForMs);
	}

	@Override
	public boolean isTokenValid(String token) {
		if (null == token)
			return false;
		Long expires = m_tokens.get(token);
		return null != expires && expires > System.currentTimeMillis();
	}
}
