/*
 * A session request that adds paging: an int start offset and an int limit, both zero by default.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtLongListRequest extends GwtSessionRequest implements IsSerializable {
	
	private static final long serialVersionUID = -6471121213583668643L;

	/**
	 * Neither value is checked here, so whatever setStartFrom or setLimit stores is sent as is.
	 */
	protected int m_startFrom;
    protected int m_limit;

	public int getLimit() {
		return m_limit;
	}

	public void setLimit(int limit) {
		m_limit = limit;
	}

	public int getStartFrom() {
		return m_startFrom;
	}

	public void setStartFrom(int startFrom) {
		m_startFrom = startFrom;
	}
	
}
