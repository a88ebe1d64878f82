/*
 * Asks the server to translate a batch of strings into a given locale within a session.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtTranslateRequest extends GwtSessionRequest {
	/**
	 * Holds the strings to translate; null until set. The locale field below is a plain String
	 * code.
	 */
	private String[] m_translateWhat;
	private String m_locale;
	public String[] getTranslateWhat() {
		return m_translateWhat;
	}
	public void setTranslateWhat(String[] translateWhat) {
		this.m_translateWhat = translateWhat;
	}
	public String getLocale() {
		return m_locale;
	}
	public void setLocale(String locale) {
		this.m_locale = locale;
	}
}
