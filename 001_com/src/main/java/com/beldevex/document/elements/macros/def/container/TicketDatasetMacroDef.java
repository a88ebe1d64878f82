/*
 * Defines the dataset macro as a custom macro in the Reporting category. Its instances are
 * DatasetDef elements, and its XML tag comes from TicketElementXmlTags. It declares four native
 * parameters, name, orderby, id and visible, all marked non-public, and only name is mandatory.
 * getDOMOptions returns null and the wiki option value is 0, so apart from building instances this
 * definition only describes its parameters and editor settings.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.category.Reporting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.TicketElementXmlTags;

import java.util.ArrayList;
import java.util.List;

public class TicketDatasetMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "dataset";
	
	public static final String NAME = "name";
	public static final String ORDERBY = "orderby";
	public static final String ID = "id";
	public static final String VISIBLE = "visible";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return TicketElementXmlTags.DATASET_DEF;
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Reporting.KEY);
		ui.setCustomSettingsAdded(true);
		ui.setDescriptionKey("mDatasetDescr");
		ui.setNameKey("mDatasetName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/dataset.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A new list and fresh parameter objects are built per call. Callers receive them in the
		// order name, orderby, id, visible.
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(NAME);
		// name is the only required parameter; the other three are optional.
		param.setMandatory(true);
		param.setParamType(MacroParamType.STRING);
		param.setDescriptionKey("mDatasetName");
		param.setNative(true);
		param.setPublic(false);
		res.add(param);

		param = new TicketMacroParamDef();
		param.setName(ORDERBY);
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		param.setMandatory(false);
		param.setDescriptionKey("mDatasetOrderByDescr");
		param.setPublic(false);
		res.add(param);

		param = new TicketMacroParamDef();
		param.setName(ID);
		param.setParamType(MacroParamType.STRING);
		param.setNative(true);
		param.setMandatory(false);
		param.setDescriptionKey("mDatasetIdDescr");
		param.setPublic(false);
		res.add(param);

		param = new TicketMacroParamDef();
		param.setName(VISIBLE);
		// Unlike cloak's visible, this boolean gets no default value.
		param.setParamType(MacroParamType.BOOLEAN);
		param.setNative(true);
		param.setMandatory(false);
		param.setDescriptionKey("mDatasetVisibleDescr");
		param.setPublic(false);
		res.add(param);
		
		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// DatasetDef is returned directly with no def name set, as for the other custom macros.
		TicketElement element = new DatasetDef();
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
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
