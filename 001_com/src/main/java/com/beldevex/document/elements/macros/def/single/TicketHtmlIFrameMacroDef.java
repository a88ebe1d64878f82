/*
 * Defines the "html-iframe" simple macro: its name, the XML tag "htmlIFrame", UI settings in the
 * Html category and four parameters. getInstance creates a TicketSimpleMacro and stores MACRO on
 * it as the definition name. getAllowedForGroups returns a one-element list of group ids. DOM
 * options are null and wiki options are 0.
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

public class TicketHtmlIFrameMacroDef implements ITicketMacroDef {

	/**
	 * getName and getInstance both use MACRO, so the definition name stored on each new element
	 * always matches the name this definition reports. SRC, WIDTH, HEIGHT and SID are parameter
	 * names.
	 */
	public static final String MACRO = "html-iframe";
	public static final String SRC = "src";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String SID = "sid";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "htmlIFrame";
	}

	@SuppressWarnings("unchecked")
	@Override
	public MacroUI getUISettings() {
		// Each call builds a new MacroUI. The icon path keeps its %skin% placeholder as written
		// and is passed to WebContentFile with a null first argument.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Html.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setDescriptionKey("mHtmlIFrameDescr");
		uiSettings.setNameKey("mHtmlIFrameName");
		uiSettings.setIcon(new WebContentFile(null,"%skin%/macro/html-iframe.jpg"));
		return uiSettings;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// src, width and height are mandatory STRING parameters, and sid is the only optional one.
		// The list is rebuilt on each call in that order.
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(SRC);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mHtmlIFrameSrcDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(WIDTH);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mHtmlIFrameWidthDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
			
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(HEIGHT);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mHtmlIFrameHeightDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(SID);
			paramDef.setDescriptionKey("mHtmlIFrameSidDescr");
			paramDef.setParamType(MacroParamType.BOOLEAN);
			// The default for the BOOLEAN sid parameter is stored as the string "0".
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
		// Each call creates a new list holding the single id 145, so a caller that changes the
		// returned list does not affect later calls.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(145L);
		return ids;
	}
}
