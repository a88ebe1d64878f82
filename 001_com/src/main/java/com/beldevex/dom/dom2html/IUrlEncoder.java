/*
 * Declares how callers encode a URL and test whether one is already encoded.
 */
package com.beldevex.dom.dom2html;

public interface IUrlEncoder {
	public String urlEncode(String url);
	public boolean isUrlEncoded(String url);
}
