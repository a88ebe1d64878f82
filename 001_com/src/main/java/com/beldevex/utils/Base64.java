package com.beldevex.utils;

import java.io.IOException;

/**
 * Base64 coding, handed on to iHarder's public-domain Base64 (net.iharder:base64).
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return net.iharder.Base64.encodeBytes(source);
	}

	public static byte[] decode(String s) throws IOException {
		return net.iharder.Base64.decode(s);
	}

	/**
	 * Reads a file and returns its contents Base64 encoded.
	 */
	public static String encodeFromFile(String filename) throws IOException {
		return net.iharder.Base64.encodeFromFile(filename);
	}

	/**
	 * Decodes the Base64 text read from the wrapped stream.
	 */
	public static class InputStream extends net.iharder.Base64.InputStream {
		public InputStream(java.io.InputStream in) {
			super(in);
		}
	}

	/**
	 * Encodes the bytes written into Base64 text on the wrapped stream; close it to write the end.
	 */
	public static class OutputStream extends net.iharder.Base64.OutputStream {
		public OutputStream(java.io.OutputStream out) {
			super(out);
		}
	}
}
