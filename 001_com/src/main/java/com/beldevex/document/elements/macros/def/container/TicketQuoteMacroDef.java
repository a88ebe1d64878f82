/*
 * Defines the quote container macro in the Formatting category, with two optional native
 * parameters, name and date. A new instance is a TicketContainerMacro stamped with this
 * definition's name. getDOMOptions returns null and the wiki option value is 31, the same as
 * cloak.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.category.Formatting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketQuoteMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "quote";
	
	public static final String NAME = "name";
	public static final String DATE = "date";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "ticketQuote";
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Formatting.KEY);
		// Set explicitly to false, unlike code, section, dataset and json, which set it to true.
		ui.setCustomSettingsAdded(false);
		ui.setDescriptionKey("mQuoteDescr");
		ui.setNameKey("mQuoteName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/quote.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		// Neither parameter calls setParamType, so both keep whatever type TicketMacroParamDef
		// starts with. date is therefore not declared with any specific type here.
		param = new TicketMacroParamDef();
		param.setName(NAME);
		param.setMandatory(false);
		param.setDescriptionKey("mQuoteNameDescr");
		param.setNative(true);
		res.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(DATE);
		param.setNative(true);
		param.setMandatory(false);
		param.setDescriptionKey("mQuoteDateDescr");
		res.add(param);
		
		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// The cast always succeeds since the element was just created as a TicketContainerMacro.
		TicketElement element = new TicketContainerMacro();
		((TicketContainerMacro)element).setMacroDefName(MACRO);
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		return null;
	}

	@Override
	public int getWikiOptions() {
		// 31 has the five lowest bits set, 1, 2, 4, 8 and 16.
		return 31;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
