/*
 * Defines the "color" macro, which wraps content in a container and renders it as an HTML FONT
 * tag. The mandatory VALUE parameter is stored in XML under the field name "color". getDOMOptions
 * reads that parameter from the element and passes it on as the tag's color attribute. The macro
 * sits in the Formatting category without custom settings, and its wiki options value is 0.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.def.category.Formatting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;

import java.util.List;

public class TicketTextColorMacroDef implements ITicketMacroDef {

	public static final String MACRO = "color";
	public static final String VALUE = "value";

	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return "ticketTextColor";
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI uis = new MacroUI();
		uis.setCategoryKey(Formatting.KEY);
		uis.setCustomSettingsAdded(false);
		uis.setDescriptionKey("mColorDescr");
		uis.setNameKey("mColorName");
		uis.setIcon(new WebContentFile(null, "%skin%/macro/color.jpg"));
		return uis;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> params = new java.util.ArrayList<TicketMacroParamDef>();


		// VALUE is the only parameter and the only mandatory one among these definitions; unlike
		// the others, it has no param type set.
		TicketMacroParamDef param = new TicketMacroParamDef();
		param.setName(VALUE);
		param.setXmlFieldName("color");
		param.setMandatory(true);
		param.setDescriptionKey("mColorColorDescr");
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
		// The instance must be non-null because its VALUE is read here; for example, a value of
		// "red" yields a FONT tag with color "red". If the param is absent, null goes into the
		// HashMap. No parent or child restriction is set.
		DOMOptions options = new DOMOptions();
		options.setCustomHtmlTag("FONT");
		java.util.Map<String,String> params = new java.util.HashMap<String,String>();
		params.put("color", instance.getParam(VALUE));
		options.setCustomHtmlTagParams(params);
		return options;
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
