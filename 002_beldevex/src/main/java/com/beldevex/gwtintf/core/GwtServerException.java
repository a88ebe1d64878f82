/*
 * An exception that keeps its plain message, localized message and a stack string in its own
 * fields, which getMessage, getLocalizedMessage and getStack return.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtServerException extends GwtException implements IsSerializable{
	
	private static final long serialVersionUID = 1390519567455206554L;

        public final static String UPDATING_DB_MSG = "Database is being upgraded";
	
	private String m_message;
	private String m_localizedMessage;
	private String m_stack;
	
	@Override
	public String getLocalizedMessage() {
		return m_localizedMessage;
	}

	public void setLocalizedMessage(String localizedMessage) {
		m_localizedMessage = localizedMessage;
	}

	public GwtServerException(){}
	
	/**
	 * Copies only the two message strings from ex; the stack field stays null, no cause is
	 * recorded, and a null ex throws NullPointerException.
	 */
	public GwtServerException(Throwable ex){
		m_message = ex.getMessage();
		m_localizedMessage = ex.getLocalizedMessage();
	}

	@Override
	public String getMessage() {
		return m_message;
	}

	public void setMessage(String message) {
		m_message = message;
	}

	/**
	 * Uses the same text for both the plain and the localized message.
	 */
	public GwtServerException(String message) {
		m_message = message;
		m_localizedMessage = message;
	}
	
	public String getStack() {
		return m_stack;
	}

	public void setStack(String stack) {
		m_stack = stack;
	}
	
}
