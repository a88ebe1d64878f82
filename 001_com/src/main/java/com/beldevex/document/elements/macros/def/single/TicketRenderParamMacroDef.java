/*
 * Defines the "render-param" simple macro. Its mandatory name parameter must come from a fixed
 * list of page-level settings, and its optional value parameter is free text. The constants supply
 * both the allowed setting names and some of the string values those settings take. getUISettings
 * places the macro in the Formatting category. Wiki options are 18, and allowed groups and DOM
 * options are null.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.category.Formatting;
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

public class TicketRenderParamMacroDef implements ITicketMacroDef {

	public static final String MACRO = "render-param";
	
	/**
	 * NAME and VALUE are the two parameter names. The PAGE_* names below are the only keys
	 * getParamDefs adds to NAME's list of available values.
	 */
	public static final String NAME = "name";
	public static final String VALUE = "value";

	public static final String PAGE_MARGIN = "page-margin";
	public static final String PAGE_BACKGROUND_COLOR = "page-background-color";
	public static final String PAGE_BACKGROUND_IMAGE = "page-background-image";
	public static final String PAGE_BACKGROUND_POSITION = "page-background-position";
	public static final String PAGE_BACKGROUND_REPEAT = "page-background-repeat";
	public static final String PAGE_TABLE_OF_CONTENTS = "page-table-of-contents";
	public static final String PAGE_CONTROL_PANEL = "page-control-panel";
	public static final String PAGE_INFO = "page-info";
	
	/**
	 * Values for page-info and table-of-contents ("0" or "1") and for the control panel ("short").
	 * getParamDefs does not limit VALUE to them; VALUE stays a free STRING.
	 */
	public static final String PAGE_CONTROL_PAGE_INFO_OFF = "0";
	public static final String PAGE_CONTROL_PAGE_INFO_ON = "1";

	public static final String PAGE_TABLE_OF_CONTENTS_OFF = "0";
	public static final String PAGE_TABLE_OF_CONTENTS_ON = "1";
	public static final String PAGE_CONTROL_PANEL_SHORT = "short";

	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "renderParam";
	}

	@SuppressWarnings("unchecked")
	@Override
	public MacroUI getUISettings() {
		// Each call builds a new MacroUI in the Formatting category. The icon path keeps its
		// %skin% placeholder.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Formatting.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setDescriptionKey("mRenderParamDescr");
		uiSettings.setNameKey("mRenderParamName");
		uiSettings.setIcon(new WebContentFile(null,"%skin%/macro/render-param.jpg"));
		
		return uiSettings;
	}

	
	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(NAME);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mRenderParamNameDescr");
			// Because the type is FROM_LIST, the allowed names come from getAvailValues. Each put
			// maps one setting name to the message key that describes it, and putting the same key
			// twice would replace its earlier description.
			paramDef.setParamType(MacroParamType.FROM_LIST);
			paramDef.getAvailValues().put(PAGE_MARGIN, "mRenderParamPageMarginDescr");
			paramDef.getAvailValues().put(PAGE_BACKGROUND_COLOR, "mRenderParamPageBkgColorDescr");
			paramDef.getAvailValues().put(PAGE_BACKGROUND_IMAGE, "mRenderParamPageBkgImageDescr");
			paramDef.getAvailValues().put(PAGE_BACKGROUND_POSITION, "mRenderParamPageBkgPosDescr");
			paramDef.getAvailValues().put(PAGE_BACKGROUND_REPEAT, "mRenderParamPageBkgRepeatDescr");
			
			paramDef.getAvailValues().put(PAGE_TABLE_OF_CONTENTS, "mRenderParamPageTableOfContentsDescr");
			paramDef.getAvailValues().put(PAGE_CONTROL_PANEL, "mRenderParamPageControlPanelDescr");
			paramDef.getAvailValues().put(PAGE_INFO, "mRenderParamPageInfoDescr");
			
			paramDefs.add(paramDef);
		}
		
		{
			// VALUE is explicitly not mandatory, so a macro can name a setting without giving a
			// value.
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(VALUE);
			paramDef.setMandatory(false);
			paramDef.setDescriptionKey("mRenderParamValueDescr");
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
		// Returns a new TicketSimpleMacro tagged with MACRO on each call.
		TicketSimpleMacro tse = new TicketSimpleMacro();
		tse.setMacroDefName(MACRO);
		return tse;
	}
	
	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}


	@Override
	public DOMOptions getDOMOptions(ITicketMacro macro) {
		return null;
	}
	
	@Override
	public int getWikiOptions() {
		// Returns 18, the same value TicketReportMacroDef returns. The other definitions shown
		// return 0.
		return 18;
	}

}
