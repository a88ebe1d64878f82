/*
 * Returns translated strings as an array, null until setTranslated is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtTranslateResponse extends GwtBasicResponse {
	private String[] m_translated;

	public String[] getTranslated() {
		return m_translated;
	}

	public void setTranslated(String[] translated) {
		this.m_translated = translated;
	}
}
