/*
 * Checked exception that carries a message key instead of message text; the key can be given at
 * construction or set later.
 */
package com.beldevex.commands;

public class LocalizedException extends Exception {
	private static final long serialVersionUID = 1L;
	private String m_messageKey;

	public String getMessageKey() {
		return m_messageKey;
	}

	public void setMessageKey(String messageKey) {
		m_messageKey = messageKey;
	}
	
	public LocalizedException () {
		
	}
	
	public LocalizedException (String messageKey) {
		m_messageKey = messageKey;
	}
}
