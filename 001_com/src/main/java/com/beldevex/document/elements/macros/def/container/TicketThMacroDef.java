/*
 * Header-cell variant of the shared cell definition: it names itself "th", records TH as its kind,
 * and stamps each new element's TYPE parameter with "TH".
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;

import java.util.List;

public class TicketThMacroDef extends TicketTableCellMacroDefBase{

	public static final String MACRO="th";

	public TicketThMacroDef(){
		setType(CELL_TYPE.TH);
	}

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public TicketElement getInstance() {
		TicketContainerMacro container = new TicketContainerMacro();
		container.setMacroDefName(MACRO);
		// The stored kind comes from the constant TH rather than from the m_type field; the
		// constructor sets the same value.
		container.setParam(TYPE, CELL_TYPE.TH.toString());
		return container;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}


}
