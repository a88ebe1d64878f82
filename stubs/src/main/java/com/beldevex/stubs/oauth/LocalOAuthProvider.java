/*
 * Stand-in: replaces the outside OAuth 2 sign-in providers (Google, Facebook, GitHub, LinkedIn,
 * Yandex) that /oauth sends the browser to. A small authorization server on this machine, on a
 * port its starter chooses: /authorize asks the person for the e-mail and name to sign in with,
 * /token trades the one-time code for an access token (client id and secret checked), /userinfo
 * answers the identity bound to that token as JSON. Driven through LocalOAuth2Driver.
 */
package com.beldevex.stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalOAuthProvider {

	/**
	 * One sign-in: the client it was granted to, the callback it was granted for and the identity
	 * the person gave.
	 */
	static class Grant {
		final String m_clientId;
		final String m_redirectUri;
		final String m_email;
		final String m_name;

		Grant(String clientId, String redirectUri, String email, String name) {
			m_clientId = clientId;
			m_redirectUri = redirectUri;
			m_email = email;
			m_name = name;
		}
	}

	private static LocalOAuthProvider s_current;

	private final HttpServer m_server;
	private final String m_baseUrl;
	private final Map<String, String> m_clients = new ConcurrentHashMap<String, String>();
	private final Map<String, Grant> m_codes = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> m_tokens = new ConcurrentHashMap<String, Grant>();

	private LocalOAuthProvider(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		m_server.createContext("/authorize", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				authorize(ex);
			}
		});
		m_server.createContext("/token", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				token(ex);
			}
		});
		m_server.createContext("/userinfo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				userinfo(ex);
			}
		});
		m_server.start();
		m_baseUrl = "http://" + loopback.getHostAddress() + ":" + m_server.getAddress().getPort();
	}

	/**
	 * Starts the provider on the loopback address (port 0 picks a free one) and makes it the one
	 * LocalOAuth2Driver talks to. A provider already running is stopped first.
	 */
	public static synchronized LocalOAuthProvider start(int port) throws IOException {
		if (null != s_current)
			s_current.stop();
		s_current = new LocalOAuthProvider(port);
		return s_current;
	}

	/**
	 * The running provider; throws when none was started.
	 */
	public static synchronized LocalOAuthProvider current() {
		if (null == s_current)
			throw new IllegalStateException("The local OAuth provider is not started");
		return s_current;
	}

	/**
	 * Stops the running provider, if any.
	 */
	public static synchronized void stopRunning() {
		if (null != s_current)
			s_current.stop();
	}

	public synchronized void stop() {
		m_server.stop(0);
		if (s_current == this)
			s_current = null;
	}

	/**
	 * Registers a client (the apiKey/apiSecret pair of an auth.json entry).
	 */
	public LocalOAuthProvider addClient(String clientId, String clientSecret) {
		m_clients.put(clientId, clientSecret);
		return this;
	}

	public String getBaseUrl() {
		return m_baseUrl;
	}

	/**
	 * GET shows the sign-in form for a known client; POST of that form binds a new one-time code
	 * to the identity typed in and redirects the browser to the client's callback with it.
	 */
	void authorize(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String clientId = p.get("client_id");
		String redirectUri = p.get("redirect_uri");
		if (null == clientId || !m_clients.containsKey(clientId) || null == redirectUri || redirectUri.length() == 0) {
			reply(ex, 400, "text/plain", "unknown client or no redirect_uri");
			return;
		}
		String state = p.get("state");
		if ("GET".equals(ex.getRequestMethod())) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body><h3>Local sign-in</h3><form method=\"post\" action=\"/authorize\">");
			hidden(sb, "client_id", clientId);
			hidden(sb, "redirect_uri", redirectUri);
			if (null != state)
				hidden(sb, "state", state);
			sb.append("E-mail: <input name=\"email\"/><br/>Name: <input name=\"name\"/><br/>");
			sb.append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
			reply(ex, 200, "text/html; charset=utf-8", sb.toString());
			return;
		}
		String email = p.get("email");
		if (null == email || email.trim().length() == 0) {
			reply(ex, 400, "text/plain", "no e-mail given");
			return;
		}
		String code = UUID.randomUUID().toString();
		m_codes.put(code, new Grant(clientId, redirectUri, email.trim(), p.get("name")));
		StringBuilder location = new StringBuilder(redirectUri);
		location.append(redirectUri.indexOf('?') < 0 ? '?' : '&').append("code=").append(enc(code));
		if (null != state)
			location.append("&state=").append(enc(state));
		ex.getResponseHeaders().set("Location", location.toString());
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/**
	 * Trades a code for a token once. The client must authenticate with its secret and name the
	 * callback the code was issued for.
	 */
	void token(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String clientId = p.get("client_id");
		String secret = null == clientId ? null : m_clients.get(clientId);
		if (null == secret || !secret.equals(p.get("client_secret"))) {
			reply(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		if (!"authorization_code".equals(p.get("grant_type"))) {
			reply(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
			return;
		}
		String code = p.get("code");
		Grant grant = null == code ? null : m_codes.remove(code);
		if (null == grant || !grant.m_clientId.equals(clientId) || !grant.m_redirectUri.equals(p.get("redirect_uri"))) {
			reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		m_tokens.put(token, grant);
		reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
	}

	/**
	 * The identity of the token, from the access_token parameter or a Bearer header.
	 */
	void userinfo(HttpExchange ex) throws IOException {
		String token = params(ex).get("access_token");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (null == token && null != auth && auth.startsWith("Bearer "))
			token = auth.substring("Bearer ".length()).trim();
		Grant grant = null == token ? null : m_tokens.get(token);
		if (null == grant) {
			reply(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		StringBuilder sb = new StringBuilder("{\"email\":");
		json(sb, grant.m_email);
		if (null != grant.m_name && grant.m_name.trim().length() > 0) {
			sb.append(",\"name\":");
			json(sb, grant.m_name.trim());
		}
		sb.append('}');
		reply(ex, 200, "application/json", sb.toString());
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> res = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), res);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			parseForm(body.toString("UTF-8"), res);
		}
		return res;
	}

	private static void parseForm(String form, Map<String, String> res) throws UnsupportedEncodingException {
		if (null == form || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			res.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void hidden(StringBuilder sb, String name, String value) {
		sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
				.append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
	}

	private static void json(StringBuilder sb, String value) {
		sb.append('"');
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
