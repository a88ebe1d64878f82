/*
 * Base checked exception for admin RPC calls, marked IsSerializable so GWT can send it to the
 * client.
 */
package com.beldevex.services.admservlet.intf;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AdminServiceException extends Exception implements IsSerializable {
	
	private static final long serialVersionUID = 241277078493081424L;
	private String m_message;	
	/**
	 * Returns the m_message field, so setMessage changes the reported text; the no-argument
	 * constructor leaves it null.
	 */
	@Override
	public String getMessage(){
		return m_message;
	}
	public void setMessage(String message){
		m_message = message;
	}
	public AdminServiceException(String message){
		super(message);
		m_message = message;
	}
	public AdminServiceException() {
		super();
		m_message = null;
	}
}
