package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.dom.TicketElementXmlTags;

import java.io.Serializable;

/**
 * The simple macro definition. Simple macro is a macro that could not use other macroses (simple, table and container) 
 */
public class SimpleMacroDef extends PKMacroDef implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public final String getXmlTag() {
		return TicketElementXmlTags.TICKET_USER_MACRO;
	}
	
	/**
	 * Each call creates a new element, linked to this definition only through the name that
	 * getName returns at that moment.
	 */
	@Override
	public final TicketElement getInstance() {
		TicketSimpleMacro macro = new TicketSimpleMacro();
		macro.setMacroDefName(getName());
		return macro;
	}

	@Override
	public final MacroType getMacroType() {
		return MacroType.SIMPLE_MACRO;
	}
	
}
