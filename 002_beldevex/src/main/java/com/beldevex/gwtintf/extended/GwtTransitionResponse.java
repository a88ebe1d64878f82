/*
 * Returns a transition's outcome as one string, null until setResult is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtTransitionResponse extends GwtBasicResponse {
	
	String m_result;

	public String getResult() {
		return m_result;
	}

	public void setResult(String result) {
		this.m_result = result;
	}

}
