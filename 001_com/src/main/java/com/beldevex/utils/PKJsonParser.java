package com.beldevex.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into plain Java objects: objects become Maps with String keys (in text order),
 * arrays Lists, integral numbers Long (Double when they have a fraction or exponent or don't fit a
 * long), strings String, true/false Boolean, null null. Text that is no JSON gives an
 * IllegalArgumentException.
 */
public class PKJsonParser {
	private String m_s;
	private int m_pos;

	public PKJsonParser() {
	}

	public Object parse(String json) {
		m_s = json;
		m_pos = 0;
		return readDocument();
	}

	private Object readDocument() {
		Object v = readValue();
		skipWs();
		if(m_pos != m_s.length())
			throw error("text after the JSON value");
		return v;
	}

	private RuntimeException error(String msg) {
		return new IllegalArgumentException(msg + " at " + m_pos);
	}

	private void skipWs() {
		while(m_pos < m_s.length() && Character.isWhitespace(m_s.charAt(m_pos)))
			m_pos++;
	}

	private char peek() {
		skipWs();
		if(m_pos >= m_s.length())
			throw error("unexpected end");
		return m_s.charAt(m_pos);
	}

	private void expect(char c) {
		if(peek() != c)
			throw error("'" + c + "' expected");
		m_pos++;
	}

	private Object readValue() {
		char c = peek();
		if(c == '{') {
			m_pos++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if(peek() == '}') {
				m_pos++;
				return m;
			}
			while(true) {
				if(peek() != '"')
					throw error("name expected");
				String k = readString();
				expect(':');
				m.put(k, readValue());
				if(peek() == ',') {
					m_pos++;
					continue;
				}
				expect('}');
				return m;
			}
		}
		if(c == '[') {
			m_pos++;
			List<Object> l = new ArrayList<Object>();
			if(peek() == ']') {
				m_pos++;
				return l;
			}
			while(true) {
				l.add(readValue());
				if(peek() == ',') {
					m_pos++;
					continue;
				}
				expect(']');
				return l;
			}
		}
		if(c == '"')
			return readString();
		if(m_s.startsWith("true", m_pos)) {
			m_pos += 4;
			return Boolean.TRUE;
		}
		if(m_s.startsWith("false", m_pos)) {
			m_pos += 5;
			return Boolean.FALSE;
		}
		if(m_s.startsWith("null", m_pos)) {
			m_pos += 4;
			return null;
		}
		int start = m_pos;
		while(m_pos < m_s.length() && "+-0123456789.eE".indexOf(m_s.charAt(m_pos)) >= 0)
			m_pos++;
		String num = m_s.substring(start, m_pos);
		if(num.length() == 0)
			throw error("value expected");
		try {
			if(num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
				try {
					return Long.valueOf(num);
				} catch (NumberFormatException e) {
					// too big for a long
				}
			}
			return Double.valueOf(num);
		} catch (NumberFormatException e) {
			throw error("bad number " + num);
		}
	}

	private String readString() {
		m_pos++; // opening quote
		StringBuilder sb = new StringBuilder();
		while(true) {
			if(m_pos >= m_s.length())
				throw error("unterminated string");
			char c = m_s.charAt(m_pos++);
			if(c == '"')
				return sb.toString();
			if(c != '\\') {
				sb.append(c);
				continue;
			}
			if(m_pos >= m_s.length())
				throw error("unterminated string");
			char e = m_s.charAt(m_pos++);
			switch(e) {
			case '"':
			case '\\':
			case '/':
				sb.append(e);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				if(m_pos + 4 > m_s.length())
					throw error("bad \\u escape");
				try {
					sb.append((char) Integer.parseInt(m_s.substring(m_pos, m_pos + 4), 16));
				} catch (NumberFormatException ex) {
					throw error("bad \\u escape");
				}
				m_pos += 4;
				break;
			default:
				throw error("bad escape \\" + e);
			}
		}
	}
}
