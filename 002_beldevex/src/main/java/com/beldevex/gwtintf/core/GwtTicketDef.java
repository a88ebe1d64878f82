/*
 * A variant that wraps a TicketDef; the no-argument constructor leaves it null, while the other
 * constructor or setValue stores the given object.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.document.elements.TicketDef;

public class GwtTicketDef extends GwtVariant implements IsSerializable {
	
	private TicketDef m_value = null;
	
	public GwtTicketDef(){}
	public GwtTicketDef(TicketDef value){
		this();
		m_value = value;
	}
	
	public TicketDef getValue() {
		return m_value;
	}

	public void setValue(TicketDef value) {
		m_value = value;
	}
	
}
