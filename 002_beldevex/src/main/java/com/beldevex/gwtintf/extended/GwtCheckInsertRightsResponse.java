/*
 * Response holding a list of Boolean flags. The field starts null, and the list may itself contain
 * null entries.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.List;

public class GwtCheckInsertRightsResponse extends GwtBasicResponse {

	private List<Boolean> m_canInsert;


	public List<Boolean> getCanInsert() {
		return m_canInsert;
	}

	public void setCanInsert(List<Boolean> canInsert) {
		this.m_canInsert = canInsert;
	}

	

}
