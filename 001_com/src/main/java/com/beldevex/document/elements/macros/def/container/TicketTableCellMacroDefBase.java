/*
 * Shared definition for the two table-cell macros, td and th. Both subclasses inherit the same
 * parameter list, the container macro type, the wiki option value and a DOM rule that a cell may
 * only sit under the row macro "tr". Each subclass constructor records its cell kind through
 * setType. When a subclass creates an element, it also writes that kind into the hidden TYPE
 * parameter, so the element carries "TD" or "TH" as text. Both subclasses override getName and
 * getInstance, which return null here, and each supplies getAllowedForGroups, which this abstract
 * class does not implement.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;

import java.util.List;

public abstract class TicketTableCellMacroDefBase implements ITicketMacroDef {

	/**
	 * Parameter names for cells; each one names a param def built in getParamDefs, and TYPE is
	 * also the key under which subclasses store the cell kind.
	 */
	public static final String ALIGN = "align";
	public static final String TYPE = "type";
	public static final String VALIGN = "valign";
	public static final String COLSPAN = "colspan";
	public static final String ROWSPAN = "rowspan";
	public static final String BGCOLOR = "bgcolor";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String CLASS = "class";
	public static final String STYLE = "style";


	/**
	 * Cell kind; toString of an enum constant returns its name, so TD becomes the text "TD" stored
	 * in the TYPE parameter.
	 */
	public enum CELL_TYPE{TD, TH};

	/**
	 * Set by each subclass constructor through setType; it stays null if a subclass never calls
	 * setType.
	 */
	private CELL_TYPE m_type;


	public CELL_TYPE getType() {
		return m_type;
	}

	public void setType(CELL_TYPE type) {
		this.m_type = type;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getXmlTag() {
		return "tableCellMacro";
	}

	@Override
	public MacroUI getUISettings() {
		return null;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list is built on every call, so a caller may modify it without affecting later
		// calls; all ten params are optional native strings, in the order added here.
		List<TicketMacroParamDef> params = new java.util.ArrayList<TicketMacroParamDef>();

		TicketMacroParamDef param;

		param = new TicketMacroParamDef();
		param.setName(ALIGN);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellAlignDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(VALIGN);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellValignDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		

		param = new TicketMacroParamDef();
		param.setName(COLSPAN);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellColspanDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(ROWSPAN);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellRowspanDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		
		param = new TicketMacroParamDef();
		param.setName(BGCOLOR);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellBgColorDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(WIDTH);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellWidthDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(HEIGHT);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellHeightDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(CLASS);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellClassnameDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);

		param = new TicketMacroParamDef();
		param.setName(STYLE);
		param.setMandatory(false);
		param.setDescriptionKey("mTableCellStyleDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		params.add(param);
		
		// TYPE, unlike the other params, is marked non-public and has no description key; its
		// value is filled in by the subclasses' getInstance.
		param = new TicketMacroParamDef();
		param.setName(TYPE);
		param.setMandatory(false);
		param.setPublic(false);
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
		return null;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		// Only the parent side is restricted: a cell is accepted solely inside "tr", and no child
		// list is set, so cell contents follow DOMOptions defaults.
		DOMOptions options = new DOMOptions();
		java.util.List<String> allowedParents = new java.util.ArrayList<String>();
		allowedParents.add(TicketTableRowMacroDef.MACRO);
		options.setAllowedParentMacros(allowedParents);
		return options;
	}

	@Override
	public int getWikiOptions() {
		// The same value serves both td and th; the table and row definitions combine more flags
		// than this.
		return 2;
	}

}
