package com.beldevex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 coding, delegating to {@link java.util.Base64}. Encoded text has no line breaks; decoding
 * skips line breaks and other characters outside the alphabet.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a file and returns its contents Base64 encoded.
	 */
	public static String encodeFromFile(String filename) throws IOException {
		FileInputStream is = new FileInputStream(new File(filename));
		try {
			return encodeBytes(FileAlgs.readAll(is));
		} finally {
			is.close();
		}
	}

	/**
	 * Decodes the Base64 text read from the wrapped stream.
	 */
	public static class InputStream extends FilterInputStream {
		public InputStream(java.io.InputStream in) {
			super(java.util.Base64.getMimeDecoder().wrap(in));
		}
	}

	/**
	 * Encodes the bytes written into Base64 text on the wrapped stream; close it to write the end.
	 */
	public static class OutputStream extends FilterOutputStream {
		public OutputStream(java.io.OutputStream out) {
			super(java.util.Base64.getEncoder().wrap(out));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}
	}
}
