package com.beldevex.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class ServerUrlEncoder {
	static BitSet dontNeedEncoding;
	static final int caseDiff = ('a' - 'A');
	static {
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
		dontNeedEncoding.set('!');
		dontNeedEncoding.set('~');
		dontNeedEncoding.set('\'');
		dontNeedEncoding.set('(');
		dontNeedEncoding.set(')');
		dontNeedEncoding.set(';');
		dontNeedEncoding.set('/');
		dontNeedEncoding.set('?');
		dontNeedEncoding.set(':');
		dontNeedEncoding.set('&');
		dontNeedEncoding.set('=');
		dontNeedEncoding.set('+');
		dontNeedEncoding.set('$');
		dontNeedEncoding.set(',');
		dontNeedEncoding.set('#');
		dontNeedEncoding.set('%');
	}
	
	public static final boolean isURLEncoded(String url) {
		if (url == null || "".equals(url))
			return false;
		
		for (char ch: url.toCharArray()) {
			if (Character.isWhitespace(ch))
				return false;
			if (!dontNeedEncoding.get(ch)) {
				return false;
			}
		}
		return true;
	}
	private ServerUrlEncoder() {}
	public static String encode(String s, String enc) throws UnsupportedEncodingException {
		boolean needToChange = false;
		boolean wroteUnencodedChar = false;
		int maxBytesPerChar = 10;

		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);

		OutputStreamWriter writer;
		writer = new OutputStreamWriter(buf, enc);

		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);

			if (dontNeedEncoding.get(c)) {
				out.append((char) c);
				wroteUnencodedChar = true;
			} else {
				// convert to external encoding before hex conversion
				try {
					if (wroteUnencodedChar) {
						writer = new OutputStreamWriter(buf, enc);
						wroteUnencodedChar = false;
					}
					writer.write(c);
					/*
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not an
					 * error if the string consists of one surrogate. It's an
					 * error if a leading surrogate is followed by a non-low
					 * surrogate. It's an error if a trailing surrogate is the
					 * first character. So, it's only necessary to check for the
					 * length here, not the char values.
					 */
					if (c >= 0xD800 && c <= 0xDBFF && (i + 1) < s.length()) {
						int d = (int) s.charAt(i + 1);
						if (d >= 0xDC00 && d <= 0xDFFF) {
							writer.write(d);
							i++;
						}
					}
					writer.flush();
				} catch (IOException e) {
					buf.reset();
					continue;
				}

				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}

		return (needToChange? out.toString() : s);
	}

}
