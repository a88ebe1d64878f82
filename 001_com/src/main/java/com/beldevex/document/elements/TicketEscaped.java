/*
 * An element carrying a single character, given to the constructor or set later through setSymbol.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketEscaped extends TicketElement implements Serializable {
	private static final long serialVersionUID = 6880828203757225908L;

	public TicketEscaped(char c){
		m_symbol = c;
	}
		
	public TicketEscaped(){
	}

	private char m_symbol;

	public char getSymbol() {
		return m_symbol;
	}

	public void setSymbol(char symbol) {
		m_symbol = symbol;
	}
}
