/*
 * Plain-cell variant of the shared cell definition: it names itself "td", records TD as its kind,
 * and stamps each new element's TYPE parameter with "TD".
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;

import java.util.List;

public class TicketTdMacroDef extends TicketTableCellMacroDefBase{

	public static final String MACRO="td";

	public TicketTdMacroDef(){
		setType(CELL_TYPE.TD);
	}

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public TicketElement getInstance() {
		TicketContainerMacro container = new TicketContainerMacro();
		container.setMacroDefName(MACRO);
		// The stored kind comes from the constant TD rather than from the m_type field; the
		// constructor sets the same value.
		container.setParam(TYPE, CELL_TYPE.TD.toString());
		return container;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}


}
