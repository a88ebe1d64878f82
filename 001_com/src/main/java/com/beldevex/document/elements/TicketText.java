/*
 * An element holding a run of text, given to the constructor or set later.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketText extends TicketElement implements Serializable {
	private static final long serialVersionUID = -1593501746807352450L;
	
	public TicketText(String text){
		m_text = text;
	}
	
	/**
	 * Leaves the text null until setText is called.
	 */
	public TicketText(){
	}
	
	private String m_text;

	public String getText() {
		return m_text;
	}

	public void setText(String m_text) {
		this.m_text = m_text;
	}
}
