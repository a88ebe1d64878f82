package com.beldevex.dom.dom2html;

/**
 * HTML helpers shared by the server and the browser client.
 */
public class DOM2HtmlUtils {

	/**
	 * Clears markup from text: tags are dropped, as are stray &lt; &gt; and &quot; characters. The
	 * result is written into the HTML as it is, or as an attribute value, which openTag escapes.
	 */
	public static String clearHTML(String s) {
		if(null == s)
			return "";
		return s.replaceAll("<[^<>]*>", "").replaceAll("[<>\"]", "");
	}
}
