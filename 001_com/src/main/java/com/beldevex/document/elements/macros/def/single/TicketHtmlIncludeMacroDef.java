/*
 * Defines the "html-include" simple macro: its name, the XML tag "htmlInclude", UI settings in the
 * Html category, and two parameters, url and sid. getInstance returns a TicketSimpleMacro carrying
 * MACRO as its definition name. Allowed groups come back as a one-element list, DOM options are
 * null and wiki options are 0.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.category.Html;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketHtmlIncludeMacroDef implements ITicketMacroDef {

	/**
	 * MACRO feeds both getName and getInstance. URL and SID are the two parameter names.
	 */
	public static final String MACRO = "html-include";
	public static final String URL = "url";
	public static final String SID = "sid";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "htmlInclude";
	}

	@SuppressWarnings("unchecked")
	@Override
	public MacroUI getUISettings() {
		// Builds a new MacroUI on each call, with the icon path kept with its %skin% placeholder
		// as written.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Html.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setDescriptionKey("mHtmlIncludeDescr");
		uiSettings.setNameKey("mHtmlIncludeName");
		uiSettings.setIcon(new WebContentFile(null,"%skin%/macro/html-include.jpg"));
		return uiSettings;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// url is mandatory and comes first. sid is an optional BOOLEAN whose default is the string
		// "0".
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(URL);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mHtmlIncludeUrlDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(SID);
			paramDef.setDescriptionKey("mHtmlIncludeSidDescr");
			paramDef.setParamType(MacroParamType.BOOLEAN);
			paramDef.setDefaultValue("0");
			paramDefs.add(paramDef);
		}

		return paramDefs;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.SIMPLE_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// Each call returns a new element tagged with MACRO, so the name on the element matches
		// getName.
		TicketSimpleMacro tse = new TicketSimpleMacro();
		tse.setMacroDefName(MACRO);
		return tse;
	}


	@Override
	public DOMOptions getDOMOptions(ITicketMacro macro) {
		return null;
	}
	
	@Override
	public int getWikiOptions() {
		return 0;
	}


	@Override
	public List<Long> getAllowedForGroups() {
		// A fresh single-id list on each call, holding the same id 145 as the html-iframe
		// definition.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(145L);
		return ids;
	}

}
