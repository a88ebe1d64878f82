/*
 * Response that collects GwtException entries in a list.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtException;

import java.util.ArrayList;

public class GwtChangeFilesPropertyResponse extends GwtBasicResponse {

	/**
	 * Starts empty, so callers can iterate or add without a null check unless setErrors(null)
	 * replaces it.
	 */
	private ArrayList<GwtException> m_errors = new ArrayList<GwtException>();

	public ArrayList<GwtException> getErrors() {
		return m_errors;
	}

	public void setErrors(ArrayList<GwtException> errors) {
		this.m_errors = errors;
	}
}
