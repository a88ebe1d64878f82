/*
 * Response that adds one string payload to the basic response; getData returns null until setData
 * runs.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtAddIconFromLibResponse extends GwtBasicResponse {

	String m_data;

	public String getData() {
		return m_data;
	}

	public void setData(String data) {
		this.m_data = data;
	}
}
