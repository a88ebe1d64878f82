/*
 * Defines the cloak container macro: its name, XML tag, editor settings and two optional native
 * parameters. These are a string name and a boolean visible whose default is the string false.
 * Each new instance is a TicketContainerMacro stamped with this definition's name. getDOMOptions
 * supplies no render options, and the wiki option value is 31.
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

import java.util.ArrayList;
import java.util.List;

public class TicketCloakMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "cloak";
	
	public static final String NAME = "name";
	public static final String VISIBLE = "visible";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "cloakMacro";
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Formatting.KEY);
		ui.setDescriptionKey("mCloakDescr");
		ui.setNameKey("mCloakName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/cloak.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(NAME);
		param.setMandatory(false);
		param.setDescriptionKey("mCloakNameDescr");
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		res.add(param);
		
		param = new TicketMacroParamDef();
		param.setName(VISIBLE);
		param.setMandatory(false);
		// The default is the text false, not a Boolean, to match the String-typed setter. Since
		// neither param is mandatory, a bare cloak macro needs no parameters at all.
		param.setDefaultValue("false");
		param.setDescriptionKey("mCloakVisibleDescr");
		param.setParamType(MacroParamType.BOOLEAN);
		param.setNative(true);
		res.add(param);
		
		
		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// The element is built as a TicketContainerMacro, so the cast below always succeeds. The
		// def name records this definition's MACRO string on the element.
		TicketElement element = new TicketContainerMacro();
		((TicketContainerMacro)element).setMacroDefName(MACRO);
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		// Unlike align, no custom tag or attributes are produced; callers get null and must handle
		// it.
		return null;
	}

	@Override
	public int getWikiOptions() {
		// 31 sets the five lowest bits, 1, 2, 4, 8 and 16; the quote macro returns the same value.
		return 31;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
