/*
 * Defines the "report" simple macro, whose XML tag is also "report", with UI settings in the
 * Reporting category. It declares five STRING parameters. Only id is mandatory; width and height
 * have defaults. getInstance returns a TicketSimpleMacro tagged with MACRO. Wiki options are 18,
 * and allowed groups and DOM options are null.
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

public class TicketReportMacroDef implements ITicketMacroDef {

	/**
	 * MACRO is the macro name, and the other constants are parameter names. ID, FILEID and PARAMS
	 * have the same values as in TicketReportLinkMacroDef.
	 */
	public static final String MACRO = "report";
	public static final String ID = "id";
	public static final String FILEID = "fileid";
	public static final String PARAMS = "params";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "report";
	}

	@SuppressWarnings("unchecked")
	@Override
	public MacroUI getUISettings() {
		// Each call builds a new MacroUI with the Reporting category key and an icon path that
		// keeps its %skin% placeholder.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Reporting.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setDescriptionKey("mReportDescr");
		uiSettings.setIcon(new WebContentFile(null, "%skin%/macro/report.jpg"));
		uiSettings.setNameKey("mReportName");
		return uiSettings;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list on each call, in the order id, fileid, params, width, height.
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(ID);
			paramDef.setMandatory(true);
			// Shares this description key, and those for fileid and params, with the report-link
			// macro.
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
			paramDef.setName(WIDTH);
			paramDef.setDescriptionKey("mReportWidthDescr");
			paramDef.setParamType(MacroParamType.STRING);
			// width and height are the only parameters with defaults. The defaults are stored as
			// strings with a px unit, "600px" and "300px", not as numbers.
			paramDef.setDefaultValue("600px");
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(HEIGHT);
			paramDef.setDescriptionKey("mReportHeightDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDef.setDefaultValue("300px");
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
		// Returns a new TicketSimpleMacro whose definition name is MACRO, matching getName.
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
		// Returns 18, the same value the render-param definition returns.
		return 18;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}
}
