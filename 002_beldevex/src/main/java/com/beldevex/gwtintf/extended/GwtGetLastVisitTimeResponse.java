/*
 * Response holding the last visit time as a boxed Long, so it stays null when never set.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetLastVisitTimeResponse extends GwtBasicResponse{

	private Long m_lastVisitTime;

	public void setLastVisitTime(Long lastVisitTime) {
		m_lastVisitTime = lastVisitTime;
	}

	public Long getLastVisitTime() {
		return m_lastVisitTime;
	}
}
