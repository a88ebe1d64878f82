package com.beldevex.dom.dom2html;

/**
 * HTML helpers shared by the server and the browser client.
 */
public class DOM2HtmlUtils {

	/**
	 * Escapes text for HTML content and attribute values: &amp; &lt; &gt; &quot; and &#39;.
	 */
	public static String clearHTML(String s) {
		if(null == s)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
