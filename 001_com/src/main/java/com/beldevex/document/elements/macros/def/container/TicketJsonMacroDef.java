/*
 * Defines the json macro as a custom macro in the Reporting category, whose instances are
 * TicketJson elements and whose XML tag comes from TicketElementXmlTags. It takes one mandatory
 * native string parameter, name. getDOMOptions returns null and the wiki option value is 0.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketJson;
import com.beldevex.document.elements.macros.def.category.Reporting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.TicketElementXmlTags;

import java.util.ArrayList;
import java.util.List;

public class TicketJsonMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "json";
	
	public static final String NAME = "name";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return TicketElementXmlTags.TICKET_JSON;
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Reporting.KEY);
		ui.setCustomSettingsAdded(true);
		ui.setDescriptionKey("mJSONDescr");
		ui.setNameKey("mJSONName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/json.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(NAME);
		// As the only parameter and a mandatory one with no default, name is the one value every
		// json instance must carry.
		param.setMandatory(true);
		param.setDescriptionKey("mJSONNameDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		res.add(param);
		
		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// Built directly as TicketJson; unlike the container macro definitions, no macro def name
		// is set.
		TicketElement element = new TicketJson();
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		// No render options are produced; callers receive null and must handle it.
		return null;
	}

	@Override
	public int getWikiOptions() {
		return 0;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
