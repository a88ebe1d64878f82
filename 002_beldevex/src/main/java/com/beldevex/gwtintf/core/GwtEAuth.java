/*
 * An exception that keeps its message in its own field, so getMessage returns what the constructor
 * or setMessage stored rather than any Throwable message.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtEAuth extends GwtException implements IsSerializable{
	private static final long serialVersionUID = 1L;
	private String m_message;
	
	public GwtEAuth(String message) {
		m_message = message;
	}
	
	public GwtEAuth(){}

	@Override
	public String getMessage() {
		return m_message;
	}

	public void setMessage(String message) {
		m_message = message;
	}
	
}
