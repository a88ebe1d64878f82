/*
 * Defines the align container macro: its name, XML tag, editor settings, one mandatory side
 * parameter picked from a list, and how an instance renders. A new instance is a
 * TicketContainerMacro stamped with this definition's name. At render time, getDOMOptions copies
 * that instance's side parameter into the align attribute of a DIV.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketAlignMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "align";
	public static final String SIDE = "side";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "ticketAlign";
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Formatting.KEY);
		ui.setDescriptionKey("mAlignDescr");
		ui.setNameKey("mAlignName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/align.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// Builds a new list and new parameter objects on every call, so a caller may change the
		// result without affecting later calls.
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(SIDE);
		param.setMandatory(true);
		param.setDescriptionKey("mAlignSideDescr");
		param.setParamType(MacroParamType.FROM_LIST);
		
		// Three choices are offered: left, center and right.
		param.getAvailValues().put("left", "AlignLeft");
		param.getAvailValues().put("center", "AlignCenter");
		param.getAvailValues().put("right", "AlignRight");
		
		res.add(param);

		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CONTAINER_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// The cast always succeeds because the element was just created as a TicketContainerMacro.
		// Setting the def name to MACRO marks the element as belonging to this align definition.
		TicketElement element = new TicketContainerMacro();
		((TicketContainerMacro)element).setMacroDefName(MACRO);
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		DOMOptions renderOptions = new DOMOptions();
		// The DIV tag and a fresh parameter map are built per call, so two instances never share
		// one attribute map.
		renderOptions.setCustomHtmlTag("DIV");
		Map<String,String> paramsMap = new HashMap<String, String>();
		// For an instance whose side param is center, this renders as a DIV with align set to
		// center. The value is copied without checking, and HashMap accepts null, so an unset side
		// is stored as null.
		paramsMap.put("align", instance.getParam(SIDE));
		renderOptions.setCustomHtmlTagParams(paramsMap );
		return  renderOptions;

	}

	@Override
	public int getWikiOptions() {
		return 1;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		// Returns null rather than a list, so callers must handle null.
		return null;
	}

}
