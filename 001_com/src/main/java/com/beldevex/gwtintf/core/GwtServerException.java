/*
 * Serializable exception that keeps the message, localized message and stack text in its own
 * fields so they cross GWT RPC. It overrides getMessage and getLocalizedMessage to read those
 * fields.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtServerException extends GwtException implements IsSerializable {
    private static final long serialVersionUID = 8074074798933495505L;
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
	/**
	 * The no-argument constructor leaves all three text fields null.
	 */
	public GwtServerException(){};
    /**
     * Copies only the two message texts, so the cause's stack is lost unless setStack is called; a
     * null ex throws NullPointerException.
     */
    public GwtServerException(Throwable ex) {
    	m_message = ex.getMessage();
    	m_localizedMessage = ex.getLocalizedMessage();
	}
    /**
     * Uses the same text for the plain and the localized message.
     */
    public GwtServerException(String errorMessage) {
    	m_message = errorMessage;
    	m_localizedMessage = errorMessage;
    }
    
    @Override
    public String getMessage(){
       return m_message;
    }
    
    public void setMessage(String message) {
        m_message = message;
    }
	public String getStack() {
		return m_stack;
	}
	public void setStack(String stack) {
		m_stack = stack;
	}
}
