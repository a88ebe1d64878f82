package com.evtanix.auth;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import junit.framework.TestCase;

/**
 * The validator of the mobile client's Google sign-in asks the token info endpoint once per token
 * and keeps the answer; refused and expired tokens are not valid.
 */
public class CachedGoogleTokenValidatorTest extends TestCase {

	private int m_calls;

	/**
	 * Token info endpoint: "good" is valid for an hour, "old" has expired, "foreign" is valid for
	 * an hour but issued to another application, others are refused.
	 */
	private final MockHttpTransport m_google = new MockHttpTransport() {
		@Override
		public LowLevelHttpRequest buildRequest(String method, final String url) {
			return new MockLowLevelHttpRequest(url) {
				@Override
				public LowLevelHttpResponse execute() {
					m_calls++;
					MockLowLevelHttpResponse res = new MockLowLevelHttpResponse();
					long now = System.currentTimeMillis() / 1000;
					if (url.contains("id_token=good"))
						return res.setContentType("application/json").setContent("{\"email\":\"a@b.c\",\"aud\":\"app-1\",\"exp\":\"" + (now + 3600) + "\"}");
					if (url.contains("id_token=old"))
						return res.setContentType("application/json").setContent("{\"email\":\"a@b.c\",\"aud\":\"app-1\",\"exp\":\"" + (now - 10) + "\"}");
					if (url.contains("id_token=foreign"))
						return res.setContentType("application/json").setContent("{\"email\":\"a@b.c\",\"aud\":\"app-2\",\"exp\":\"" + (now + 3600) + "\"}");
					res.setStatusCode(400);
					return res.setContentType("application/json").setContent("{\"error\":\"invalid_token\"}");
				}
			};
		}
	};

	public void testAnswerIsAskedOnceAndKept() {
		CachedGoogleTokenValidator v = new CachedGoogleTokenValidator("https://tokeninfo.test/v3", m_google);
		assertTrue(v.isTokenValid("good", "a@b.c", "app-1"));
		assertTrue(v.isTokenValid("good", "a@b.c", "app-1"));
		assertEquals(1, m_calls);
		assertFalse(v.isTokenValid("forged", "a@b.c", "app-1"));
		assertFalse(v.isTokenValid("forged", "a@b.c", "app-1"));
		assertEquals(2, m_calls);
	}

	public void testExpiredTokenRefused() {
		CachedGoogleTokenValidator v = new CachedGoogleTokenValidator("https://tokeninfo.test/v3", m_google);
		assertFalse(v.isTokenValid("old", "a@b.c", "app-1"));
		assertFalse(v.isTokenValid("", "a@b.c", "app-1"));
		assertEquals(1, m_calls);
	}

	public void testTokenOfAnotherApplicationOrUserRefused() {
		CachedGoogleTokenValidator v = new CachedGoogleTokenValidator("https://tokeninfo.test/v3", m_google);
		assertFalse(v.isTokenValid("foreign", "a@b.c", "app-1"));
		assertFalse(v.isTokenValid("good", "d@b.c", "app-1"));
		assertTrue(v.isTokenValid("good", "a@b.c", "app-1"));
	}
}
