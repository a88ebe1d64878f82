/*
 * Response returning a String array of values together with a separate int total.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetIconLibraryResponse extends GwtBasicResponse {

	/**
	 * Defaults to 0, and setTotalVaules does not compare it with values.length, so the two can
	 * differ.
	 */
	int m_totalVaules;
	String[] m_values;

	public int getTotalVaules() {
		return m_totalVaules;
	}

	public void setTotalVaules(int totalVaules) {
		this.m_totalVaules = totalVaules;
	}

	public String[] getValues() {
		return m_values;
	}

	public void setValues(String[] values) {
		this.m_values = values;
	}
}
