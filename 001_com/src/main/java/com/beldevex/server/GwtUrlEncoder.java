/*
 * Adapts ServerUrlEncoder to IUrlEncoder, encoding with UTF-8 in every case.
 */
package com.beldevex.server;

import com.beldevex.dom.dom2html.IUrlEncoder;

import java.io.UnsupportedEncodingException;

public class GwtUrlEncoder implements IUrlEncoder{

	public String urlEncode(String decodedUrl) {
		try {
			return ServerUrlEncoder.encode(decodedUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isUrlEncoded(String value) {
		return ServerUrlEncoder.isURLEncoded(value);
	}
	
}
