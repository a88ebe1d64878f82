package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.dom.TicketElementXmlTags;

import java.io.Serializable;

/**
 * The container macro definition. Container macro is a macro that could use other macros (simple, table and container) 
 */
public class ContainerMacroDef extends PKMacroDef implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public final String getXmlTag() {
		return TicketElementXmlTags.TICKET_USER_CONTAINER_MACRO;
	}

	@Override
	public final TicketElement getInstance() {
		// Each call creates a new element, linked to this definition only through the name that
		// getName returns at that moment.
		TicketContainerMacro macro = new TicketContainerMacro();
		macro.setMacroDefName(getName());
		return macro;
	}

	@Override
	public final MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}
}
