/*
 * Defines the "tr" row macro, the middle level of table nesting. getDOMOptions restricts both
 * directions. A row may contain only td or th cells, and it may sit only under a table or under
 * the "dbody", "header" and "footer" macros. Rows have three optional native string parameters and
 * no UI settings, and each is created as a TicketContainerMacro tagged "tr".
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.wiki.WikiOptions;

import java.util.List;

public class TicketTableRowMacroDef implements ITicketMacroDef {

	/**
	 * Cells list this name as their only allowed parent, and the table lists it as its only
	 * allowed child.
	 */
	public static final String MACRO = "tr";
	public static final String BGCOLOR = "bgcolor";
	public static final String CLASSNAME = "class";
	public static final String STYLE = "style";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "tableRowMacro";
	}

	@Override
	public MacroUI getUISettings() {
		return null;
	}

	public String getDescriptionKey() {
		return "mTableRowDescr";
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list is built per call, and all three parameters are optional native strings.
		List<TicketMacroParamDef> params = new java.util.ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;

		param = new TicketMacroParamDef();
		param.setName(BGCOLOR);
		param.setMandatory(false);
		param.setDescriptionKey("mTableRowBgColorDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);

		param = new TicketMacroParamDef();
		param.setName(CLASSNAME);
		param.setMandatory(false);
		param.setDescriptionKey("mTableRowClassnameDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);

		param = new TicketMacroParamDef();
		param.setName(STYLE);
		param.setMandatory(false);
		param.setDescriptionKey("mTableRowStyleDescr");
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
		TicketContainerMacro container = new TicketContainerMacro();
		container.setMacroDefName(MACRO);
		return container;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		DOMOptions options = new DOMOptions();

		// Children are limited to the two cell macros, which matches the cells' own rule that
		// their parent must be "tr".
		List<String> allowedChildMacros = new java.util.ArrayList<String>();
		allowedChildMacros.add(TicketTdMacroDef.MACRO);
		allowedChildMacros.add(TicketThMacroDef.MACRO);
		options.setAllowedChildMacros(allowedChildMacros);

		// Besides the table, three parents are given as name literals rather than constants, so
		// renaming those macros would not update this list.
		List<String> allowedParentMacros = new java.util.ArrayList<String>();
		allowedParentMacros.add(TicketTableMacroDef.MACRO);
		allowedParentMacros.add("dbody");
		allowedParentMacros.add("header");
		allowedParentMacros.add("footer");
		options.setAllowedParentMacros(allowedParentMacros);

		return options;
	}
	
	@Override
	public int getWikiOptions() {
		// The flags combine to 0x1E plus HANDLE_IDENTS, the same as the table's flags except bit
		// 1.
		return WikiOptions.HANDLE_IDENTS | 2 | 4 | 8 | 0x10;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}




}
