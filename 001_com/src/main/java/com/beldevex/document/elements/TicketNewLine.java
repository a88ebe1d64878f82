/*
 * A line-break element with a flag for whether the break is inline.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketNewLine extends TicketElement implements Serializable {
	private static final long serialVersionUID = -2475817959090971272L;
	
	private boolean m_inline;

	public boolean isInline() {
		return m_inline;
	}

	public void setInline(boolean inline) {
		this.m_inline = inline;
	}
	
	/**
	 * Defaults to a non-inline break by delegating with false.
	 */
	public TicketNewLine(){
		this(false);
	}

	public TicketNewLine(boolean inline) {
		this.m_inline = inline;
	}
}
