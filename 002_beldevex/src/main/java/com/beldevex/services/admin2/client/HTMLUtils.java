package com.beldevex.services.admin2.client;

/**
 * HTML helpers of the setup wizard (translatable to JavaScript).
 */
public class HTMLUtils {

	/**
	 * Escapes a text so that it shows as is inside HTML.
	 * @param text the text, may be null
	 * @return the escaped text, "" for null
	 */
	public static String encodeHTML(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
