package com.beldevex.services.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reading and writing of the cookies the servlets keep their state in.
 */
public final class HttpCookies {

	private HttpCookies() {
	}

	/**
	 * Finds the value of a cookie sent with the request.
	 * @param request the request
	 * @param name the cookie name
	 * @return the value, or null when the request carries no cookie of that name
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null || name == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Adds a session cookie for the whole web application.
	 * @param request the request (gives the context path)
	 * @param response the response the cookie is added to
	 * @param name the cookie name
	 * @param value the cookie value
	 */
	public static void setCookie(HttpServletRequest request, HttpServletResponse response,
			String name, String value) {
		Cookie cookie = new Cookie(name, value);
		String path = request.getContextPath();
		cookie.setPath(path == null || path.length() == 0 ? "/" : path);
		cookie.setMaxAge(-1);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
}
