package com.evtanix.auth;

import com.beldevex.utils.ApiAlgs;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;

/**
 * Validator the running server uses: asks Google's token info endpoint about the token and
 * keeps the answer for the token, email and audience it is claimed for. An accepted token is
 * remembered until it expires (at most CACHE_VALID_MS), a refused one for CACHE_INVALID_MS.
 * I/O errors are not cached and count as refused.
 */
public class CachedGoogleTokenValidator implements ICachedGoogleTokenValidator {

	public static final String TOKEN_INFO_URL = "https://www.googleapis.com/oauth2/v3/tokeninfo";
	static final long CACHE_VALID_MS = 60L * 60L * 1000L;
	static final long CACHE_INVALID_MS = 60L * 1000L;
	static final int MAX_CACHED = 1000;

	private final String m_tokenInfoUrl;
	private final HttpTransport m_transport;
	/** token, email and audience -> time (ms) until which the answer holds; negative: refused */
	private final Map<String, Long> m_cache = new LinkedHashMap<String, Long>();

	public CachedGoogleTokenValidator() {
		this(TOKEN_INFO_URL, new NetHttpTransport());
	}

	public CachedGoogleTokenValidator(String tokenInfoUrl, HttpTransport transport) {
		m_tokenInfoUrl = tokenInfoUrl;
		m_transport = transport;
	}

	@Override
	public boolean isTokenValid(String token, String email, String audience) {
		if (null == token || token.length() == 0)
			return false;
		String key = token + " " + email + " " + audience;
		long now = System.currentTimeMillis();
		synchronized (m_cache) {
			Long until = m_cache.get(key);
			if (null != until) {
				if (Math.abs(until) > now)
					return until > 0;
				m_cache.remove(key);
			}
		}
		Long expires;
		try {
			expires = queryExpiration(token, email, audience);
		} catch (IOException e) {
			ApiAlgs.getLog(this).error("Google token check failed", e);
			return false;
		}
		boolean valid = null != expires && expires > now;
		long until = valid ? Math.min(expires, now + CACHE_VALID_MS) : -(now + CACHE_INVALID_MS);
		synchronized (m_cache) {
			m_cache.put(key, until);
			if (m_cache.size() > MAX_CACHED) {
				Iterator<String> it = m_cache.keySet().iterator();
				it.next();
				it.remove();
			}
		}
		return valid;
	}

	/**
	 * @return expiration time of the token in ms, or null when Google refuses it or it was issued
	 * for another email or to another application (audience)
	 */
	protected Long queryExpiration(String token, String email, String audience) throws IOException {
		GenericUrl url = new GenericUrl(m_tokenInfoUrl);
		url.put("id_token", token);
		HttpRequest req = m_transport.createRequestFactory().buildGetRequest(url);
		req.setThrowExceptionOnExecuteError(false);
		req.setParser(JacksonFactory.getDefaultInstance().createJsonObjectParser());
		HttpResponse resp = req.execute();
		try {
			if (resp.getStatusCode() != 200)
				return null;
			GenericJson info = resp.parseAs(GenericJson.class);
			if (null != info.get("error_description") || null != info.get("error"))
				return null;
			if (null == email || !email.equals(info.get("email")))
				return null;
			if (null == audience || !audience.equals(info.get("aud")))
				return null;
			Object exp = info.get("exp");
			if (null == exp)
				return null;
			return Long.parseLong(exp.toString()) * 1000L;
		} catch (NumberFormatException e) {
			return null;
		} finally {
			resp.disconnect();
		}
	}
}
