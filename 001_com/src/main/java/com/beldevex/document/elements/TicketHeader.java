/*
 * A container element with an integer number, given to the constructor or set afterwards.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketHeader extends TicketContainer implements Serializable {
	private static final long serialVersionUID = -1791275000980404939L;

	/**
	 * Chains to the no-argument constructor before storing the number; a header made without one
	 * keeps number 0.
	 */
	public TicketHeader(int number){
		this();
		m_number = number;
	}

	public TicketHeader(){
	}
	
	private int m_number;

	public int getNumber() {
		return m_number;
	}

	public void setNumber(int m_number) {
		this.m_number = m_number;
	}
}
