/*
 * Defines the "report-link" simple macro, with the XML tag "reportLink" and UI settings in the
 * Reporting category. It declares four STRING parameters: id and text are mandatory, fileid and
 * params are optional. getInstance returns a TicketSimpleMacro tagged with MACRO. Allowed groups
 * and DOM options are null, and wiki options are 0.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.category.Reporting;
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

public class TicketReportLinkMacroDef implements ITicketMacroDef {

	public static final String MACRO = "report-link";
	/**
	 * ID, FILEID and PARAMS have the same values as in TicketReportMacroDef. LINK_TEXT holds
	 * "text", so the parameter is named text, not link-text.
	 */
	public static final String ID = "id";
	public static final String FILEID = "fileid";
	public static final String PARAMS = "params";
	public static final String LINK_TEXT = "text";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "reportLink";
	}

	@SuppressWarnings("unchecked")
	@Override
	public MacroUI getUISettings() {
		// Each call builds a new MacroUI. The category key is the same Reporting key the report
		// macro uses.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Reporting.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setDescriptionKey("mReportLinkDescr");
		uiSettings.setIcon(new WebContentFile(null,"%skin%/macro/report-link.jpg"));
		uiSettings.setNameKey("mReportLinkName");
		return uiSettings;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list on each call, in the order id, fileid, params, text.
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(ID);
			paramDef.setMandatory(true);
			// This description key, and those for fileid and params, are the same ones
			// TicketReportMacroDef uses, so their descriptions read the same in both macros.
			paramDef.setDescriptionKey("mReportIdDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(FILEID);
			paramDef.setDescriptionKey("mReportFileIdDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(PARAMS);
			paramDef.setDescriptionKey("mReportParamsDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(LINK_TEXT);
			paramDef.setDescriptionKey("mReportLinkTextDescr");
			// text is mandatory, as is id, so a link always has an id and a label.
			paramDef.setMandatory(true);
			paramDef.setParamType(MacroParamType.STRING);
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
		// Each call returns a new element carrying MACRO as its definition name.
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
		// Returns 0, while the report macro returns 18.
		return 0;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}
}
