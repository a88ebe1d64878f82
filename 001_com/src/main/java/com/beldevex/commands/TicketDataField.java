/*
 * CUSTOM DataField whose value is a TicketDef object rather than string data. Because the string
 * data starts null, isNull reports whether a ticket is held.
 */
package com.beldevex.commands;

import com.beldevex.document.elements.TicketDef;

public class TicketDataField extends DataField{
	
	
	private static final long serialVersionUID = 1L;

	TicketDef m_ticket;
	
	public TicketDataField(){
		super(null, Type.CUSTOM);
	}
	
	public TicketDataField(TicketDef ticket) {
		super(null, Type.CUSTOM);
		m_ticket = ticket;
	}

	public TicketDef getTicket() {
		return m_ticket;
	}

	public void setTicket(TicketDef ticket) {
		m_ticket = ticket;
	}
	
	@Override
	public boolean isNull() {
		return  m_ticket == null;
	}
}
