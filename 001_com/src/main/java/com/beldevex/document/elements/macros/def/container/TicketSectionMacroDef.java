/*
 * Defines the section container macro in the Formatting category, with one optional native boolean
 * parameter, border, whose default is the string false. Its render options allow only the column
 * macro as a child. This mirrors TicketSectionColumnMacroDef, whose parent list holds only
 * section. Instances are TicketContainerMacro elements stamped with this definition's name.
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

public class TicketSectionMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "section";
	
	public static final String BORDER = "border";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "ticketSection";
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Formatting.KEY);
		ui.setCustomSettingsAdded(true);
		ui.setDescriptionKey("mSectionDescr");
		ui.setNameKey("mSectionName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/section.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(BORDER);
		param.setMandatory(false);
		param.setDescriptionKey("mSectionBorderDescr");
		param.setParamType(MacroParamType.BOOLEAN);
		// The declared default is the text false, not a Boolean, matching the String-typed setter.
		param.setDefaultValue("false");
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
		TicketElement element = new TicketContainerMacro();
		((TicketContainerMacro)element).setMacroDefName(MACRO);
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		DOMOptions renderOptions = new DOMOptions();
		List<String> tags = new ArrayList<String>();
		// Refers to the column definition's MACRO constant, so the two definitions keep naming
		// each other consistently.
		tags.add(TicketSectionColumnMacroDef.MACRO);
		renderOptions.setAllowedChildMacros(tags );
		return  renderOptions;
	}

	@Override
	public int getWikiOptions() {
		// The literal bits 1, 2, 8 and 0x10 add up to 27 and are ORed with HANDLE_IDENTS; column
		// shares HANDLE_IDENTS and bit 2.
		return WikiOptions.HANDLE_IDENTS | 1 | 2 | 8 | 0x10;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		// Returns null rather than a group list, so callers must handle null.
		return null;
	}

}
