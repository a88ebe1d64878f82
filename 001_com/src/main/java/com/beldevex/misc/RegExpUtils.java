package com.beldevex.misc;

import com.google.gwt.regexp.shared.RegExp;

/**
 * Text checks shared by the server and the browser client (GWT RegExp, no java.util.regex).
 */
public class RegExpUtils {

	private static final RegExp EMAIL = RegExp.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");

	private static final RegExp INT = RegExp.compile("^[+-]?[0-9]+$");

	/**
	 * Tells whether the text is one e-mail address (local@domain.tld).
	 */
	public static boolean isEmail(String s) {
		return null != s && EMAIL.test(s.trim());
	}

	/**
	 * Parses a decimal integer; def when the text is no integer or out of range.
	 */
	public static int parseInt(String s, int def) {
		if(null == s)
			return def;
		String t = s.trim();
		if(!INT.test(t))
			return def;
		try {
			return Integer.parseInt(t.startsWith("+") ? t.substring(1) : t);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
