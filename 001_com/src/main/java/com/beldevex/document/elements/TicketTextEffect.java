/*
 * A container element whose contents carry one text effect, stored as one of the int constants
 * BOLD through DELETED.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketTextEffect extends TicketContainer implements Serializable {
	private static final long serialVersionUID = 2598018851079899405L;

	public final static int BOLD = 0;
	public final static int ITALIC = 1;
	public final static int UNDERLINE = 2;
	public final static int SUBSCRIPT = 3;
	public final static int SUPERSCRIPT = 4;
	public final static int DELETED = 5;
	
	/**
	 * Defaults to BOLD by delegating to the int constructor.
	 */
	public TicketTextEffect(){
		this(BOLD);
	}
	
	private int m_effect;
	
	public TicketTextEffect(int effect){
		m_effect = effect;
	}

	public int getEffect() {
		return m_effect;
	}

	/**
	 * No range check is made, so any int is stored, including values outside 0 to 5.
	 */
	public void setEffect(int effect) {
	    m_effect = effect;
	}
	
}
