package com.evtanix.auth;

/**
 * Checks a Google sign-in token of the mobile client (GoogleTokenScheme). Answers may be cached,
 * so the same token is not sent to Google on every request.
 */
public interface ICachedGoogleTokenValidator {

	/**
	 * @return true when Google accepts the token, it was issued to the application with the
	 * given client id (audience) for the given email and it has not expired
	 */
	boolean isTokenValid(String token, String email, String audience);
}
