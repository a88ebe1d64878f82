/*
 * Replies to a ping with a map of request headers, each value wrapped in a GwtVariant.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtVariant;

import java.util.HashMap;

public class GwtPingResponse extends GwtBasicResponse {
	/**
	 * No initial value, so getRequestHeaders returns null until the server sets the map.
	 */
	private HashMap<String, GwtVariant> m_requestHeaders;

	public HashMap<String, GwtVariant> getRequestHeaders() {
		return m_requestHeaders;
	}

	public void setRequestHeaders(HashMap<String, GwtVariant> requestHeaders) {
		m_requestHeaders = requestHeaders;
	}
}
