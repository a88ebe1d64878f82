package com.beldevex.server;

/**
 * JSON helpers for the script code the server renderer writes into the view page.
 */
public class PkJsonUtils {

	/**
	 * Escapes a string for a JavaScript/JSON string literal; with quote the result is wrapped in
	 * double quotes. A null string gives null when quoted and "" otherwise. The slash is escaped
	 * too, so a "&lt;/script&gt;" in the data cannot end the script block it is written into.
	 */
	public static String escapeString(String s, boolean quote) {
		if (s == null)
			return quote ? "null" : "";
		StringBuilder sb = new StringBuilder(s.length() + 2);
		if (quote)
			sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '/': sb.append("\\/"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for (int k = hex.length(); k < 4; k++)
						sb.append('0');
					sb.append(hex);
				} else
					sb.append(c);
			}
		}
		if (quote)
			sb.append('"');
		return sb.toString();
	}
}
