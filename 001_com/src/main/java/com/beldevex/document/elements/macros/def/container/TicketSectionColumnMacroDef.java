/*
 * Defines the column container macro, which has one optional native string parameter, width, and
 * no editor settings because getUISettings returns null. Its render options allow only the section
 * macro as a parent. TicketSectionMacroDef in turn allows only column as a child. Instances are
 * TicketContainerMacro elements stamped with this definition's name.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.wiki.WikiOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketSectionColumnMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "column";
	
	public static final String WIDTH = "width";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public MacroUI getUISettings() {
		// Returns null, so unlike the other definitions here it has no category, name key or icon.
		return null;
	}

	@Override
	public String getXmlTag() {
		return "ticketSectionColumn";
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		
		param = new TicketMacroParamDef();
		param.setName(WIDTH);
		param.setMandatory(false);
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		res.add(param);

		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		TicketElement element = new TicketContainerMacro();
		((TicketContainerMacro)element).setMacroDefName(MACRO);
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		DOMOptions renderOptions = new DOMOptions();
		List<String> parents = new ArrayList<String>();
		// Uses the section definition's MACRO constant rather than a literal, so a change to
		// section's name carries over to this restriction.
		parents.add(TicketSectionMacroDef.MACRO);
		renderOptions.setAllowedParentMacros(parents );
		return  renderOptions;
	}

	@Override
	public int getWikiOptions() {
		// Combines HANDLE_IDENTS with bit 2; section uses those same two plus bits 1, 8 and 16.
		return WikiOptions.HANDLE_IDENTS | 2;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
