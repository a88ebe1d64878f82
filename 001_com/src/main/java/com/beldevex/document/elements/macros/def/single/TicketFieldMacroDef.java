/*
 * Describes the "field" macro: its name, an XML tag taken from TicketElementXmlTags, five native
 * parameters and the CUSTOM_MACRO type. getInstance builds a DatasetFieldDef, not the
 * TicketSimpleMacro the simple-macro definitions create, so a field macro becomes a dataset field
 * element. UI settings, DOM options and allowed groups all come back null, and wiki options are 0.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.TicketElementXmlTags;

import java.util.ArrayList;
import java.util.List;

public class TicketFieldMacroDef implements ITicketMacroDef {


	/**
	 * getParamDefs passes these names to setName, so changing one changes the parameter name in
	 * every list built after that. MACRO is also the value getName returns.
	 */
	public static String DATASET = "dataset";
	public static String NAME = "name";
	public static String FORMAT = "format";
	public static String VISIBLE = "visible";
	public static String ID = "id";
	
	public static String MACRO = "field";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return TicketElementXmlTags.DATASET_FIELD_DEF;
	}

	@Override
	public MacroUI getUISettings() {
		return null; //custom settings
	}
	

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list is built on each call, in the order name, dataset, format, id, visible. Only
		// name is mandatory, and every entry is marked native, unlike the parameters of the
		// simple-macro definitions.
		ArrayList<TicketMacroParamDef> paramDefs = new ArrayList<TicketMacroParamDef>();
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(NAME);
			paramDef.setMandatory(true);
			paramDef.setDescriptionKey("mFieldNameDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDef.setNative(true);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(DATASET);
			paramDef.setDescriptionKey("mFieldDatasetDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDef.setNative(true);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(FORMAT);
			paramDef.setDescriptionKey("mFieldFormatDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDef.setNative(true);
			paramDefs.add(paramDef);
		}
		{
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(ID);
			paramDef.setDescriptionKey("mFieldIdDescr");
			paramDef.setParamType(MacroParamType.STRING);
			paramDef.setNative(true);
			paramDefs.add(paramDef);
		}

		{
			// visible is the only BOOLEAN parameter here and the only one with a default, which is
			// stored as the string "true".
			TicketMacroParamDef paramDef = new TicketMacroParamDef();
			paramDef.setName(VISIBLE);
			paramDef.setDescriptionKey("mFieldVisibleDescr");
			paramDef.setParamType(MacroParamType.BOOLEAN);
			paramDef.setDefaultValue("true");
			paramDef.setNative(true);
			paramDefs.add(paramDef);
		}


		return paramDefs;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// Returns a new DatasetFieldDef on each call and sets no macro definition name on it.
		DatasetFieldDef tme = new DatasetFieldDef();
		return tme;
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
