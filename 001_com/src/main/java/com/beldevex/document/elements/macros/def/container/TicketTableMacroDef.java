/*
 * Defines the "table" macro, the outer level of a three-level nesting: a table holds "tr" rows,
 * and rows hold td or th cells. It offers eight optional native parameters, and BORDER is the only
 * one typed as boolean. New elements are plain TicketContainerMacro objects tagged with the macro
 * name. The UI settings place it in the Formatting category with custom settings enabled and shown
 * first.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.category.Formatting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;
import com.beldevex.wiki.WikiOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketTableMacroDef implements ITicketMacroDef {

	/**
	 * This name is returned by getName and tagged onto new elements, and the row definition lists
	 * it as an allowed parent.
	 */
	public static final String MACRO = "table";
	
	public static final String ALIGN = "align";
	public static final String BGCOLOR = "bgcolor";
	public static final String BORDER = "border";
	public static final String CELLPADDING = "cellpadding";
	public static final String CELLSPACING = "cellspacing";
	public static final String WIDTH = "width";
	public static final String CLASS = "class";
	public static final String STYLE = "style";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "tableMacro";
	}

	@Override
	public MacroUI getUISettings() {
		// A fresh MacroUI is built on each call; the icon path keeps its %skin% placeholder
		// exactly as written.
		MacroUI uis = new MacroUI();
		uis.setCategoryKey(Formatting.KEY);
		uis.setCustomSettingsAdded(true);
		uis.setDescriptionKey("mTableDescr");
		uis.setNameKey("mTableName");
		uis.setCustomSettingsFirst(true);
		uis.setIcon(new WebContentFile(null, "%skin%/macro/table.jpg"));
		return uis;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// Every call returns a new list with all parameters optional, so a table is valid with no
		// parameters at all.
		List<TicketMacroParamDef> params = new java.util.ArrayList<TicketMacroParamDef>();

		TicketMacroParamDef param;

		param = new TicketMacroParamDef();
		param.setName(ALIGN);
		param.setMandatory(false);
		param.setDescriptionKey("mTableAlignDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(BGCOLOR);
		param.setMandatory(false);
		param.setDescriptionKey("mTableBgColorDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		// BORDER is typed BOOLEAN, while every other table parameter is a free string.
		param = new TicketMacroParamDef();
		param.setName(BORDER);
		param.setMandatory(false);
		param.setDescriptionKey("mTableBorderDescr");
		param.setParamType(MacroParamType.BOOLEAN);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(CELLPADDING);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellpaddingDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);

		param = new TicketMacroParamDef();
		param.setName(CELLSPACING);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellspacingDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(WIDTH);
		param.setMandatory(false);
		param.setDescriptionKey("mTableWidthDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(CLASS);
		param.setMandatory(false);
		param.setDescriptionKey("mTableClassnameDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(STYLE);
		param.setMandatory(false);
		param.setDescriptionKey("mTableStyleDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);

		return params;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// Each call yields a new empty container, and its def name links it back to this
		// definition by the name "table".
		TicketContainerMacro container = new TicketContainerMacro();
		container.setMacroDefName(MACRO);
		return container;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		// The list holds only the row macro name and is passed as the allowed children, so a table
		// accepts only "tr" directly inside it; no parent restriction is set.
		DOMOptions options = new DOMOptions();
		List<String> allowedParentMacros = new ArrayList<String>();
		allowedParentMacros.add(TicketTableRowMacroDef.MACRO);
		options.setAllowedChildMacros(allowedParentMacros);
		
		return options;
	}
	
	@Override
	public int getWikiOptions() {
		// The flags are joined with bitwise OR: 1|2|4|8|0x10 gives 0x1F, plus the HANDLE_IDENTS
		// bit. The row definition sets the same flags except bit 1.
		return WikiOptions.HANDLE_IDENTS | 1 | 2 | 4 | 8 | 0x10;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}


}
