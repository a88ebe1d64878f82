/*
 * Defines the "translate" simple macro: its name and XML tag are both "translate", it appears in
 * the Formatting category, and it has a single mandatory text parameter. getInstance returns a
 * TicketSimpleMacro tagged with MACRO. DOM options and allowed groups are null, and wiki options
 * are 0.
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

public class TicketTranslateMacroDef implements ITicketMacroDef {

	/**
	 * getName and getInstance both use MACRO. TEXT is the only parameter name.
	 */
	public static final String MACRO = "translate";
	public static final String TEXT = "text";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "translate";
	}

	@Override
	public MacroUI getUISettings() {
		// Each call builds a new MacroUI with the Formatting key and an icon path that keeps its
		// %skin% placeholder.
		MacroUI uiSettings = new MacroUI();
		uiSettings.setCategoryKey(Formatting.KEY);
		uiSettings.setCustomSettingsAdded(false);
		uiSettings.setNameKey("mTranslateName");
		uiSettings.setDescriptionKey("mTranslateDescr");
		uiSettings.setIcon(new WebContentFile(null,"%skin%/macro/translate.jpg"));
		return uiSettings;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// The list holds one entry, text, which is a mandatory STRING.
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(TEXT);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mTranslateTextDescr");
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
		// Each call returns a new element whose definition name is MACRO.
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
		return null;
	}
}
