/*
 * Defines the code macro. Unlike the container macros here, it is a custom macro whose instances
 * are TicketCode elements, and its XML tag comes from TicketElementXmlTags. Its only parameter,
 * lang, is optional, native and picked from a fixed list of 24 keys. The editor settings flag
 * custom settings as added, getDOMOptions returns null, and the wiki option value is 0.
 */
package com.beldevex.document.elements.macros.def.container;

import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.category.Formatting;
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

public class TicketCodeMacroDef implements ITicketMacroDef {
	
	public static final String MACRO = "code";
	public static final String LANG = "lang";
	
	@Override
	public String getName() {
		return MACRO;
	}

	@Override
	public String getXmlTag() {
		return TicketElementXmlTags.TICKET_CODE;
	}

	@Override
	public MacroUI getUISettings() {
		MacroUI ui = new MacroUI();
		ui.setCategoryKey(Formatting.KEY);
		// Set to true here as for section, dataset and json; quote sets it false, while align and
		// cloak leave it unset.
		ui.setCustomSettingsAdded(true);
		ui.setDescriptionKey("mCodeDescr");
		ui.setNameKey("mCodeName");
		ui.setIcon(new WebContentFile(null, "%skin%/macro/code.jpg"));
		return ui;
	}

	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		List<TicketMacroParamDef> res = new ArrayList<TicketMacroParamDef>();
		TicketMacroParamDef param;
		param = new TicketMacroParamDef();
		param.setName(LANG);
		// No default value is set, so an instance may leave lang out entirely.
		param.setMandatory(false);
		param.setDescriptionKey("mCodeLangDescr");
		param.setParamType(MacroParamType.FROM_LIST);
		
		// The first two paired strings, PlainText and PlainTextWithLineNumbers, lack the leading !
		// that the other 22 carry.
		param.getAvailValues().put("common", "PlainText");
		param.getAvailValues().put("text", "PlainTextWithLineNumbers");
		param.getAvailValues().put("actionscript3", "!ActionScript3");
		param.getAvailValues().put("shell", "!Bash/shell");
		param.getAvailValues().put("coldfusion", "!ColdFusion");
		param.getAvailValues().put("cpp", "!C++");
		param.getAvailValues().put("csharp", "!C#");
		param.getAvailValues().put("css", "!Css");
		param.getAvailValues().put("delphi", "!Delphi");
		param.getAvailValues().put("diff", "!Diff");
		param.getAvailValues().put("erlang", "!Erlang");
		param.getAvailValues().put("groovy", "!Groovy");
		param.getAvailValues().put("java", "!Java");
		param.getAvailValues().put("jscript", "!Javascript");
		param.getAvailValues().put("javafx", "!JavaFX");
		param.getAvailValues().put("perl", "!Perl");
		param.getAvailValues().put("php", "!PHP");
		param.getAvailValues().put("powershell", "!PowerShell");
		param.getAvailValues().put("python", "!Python");
		param.getAvailValues().put("ruby", "!Ruby");
		param.getAvailValues().put("scala", "!Scala");
		param.getAvailValues().put("sql", "!SQL");
		param.getAvailValues().put("vb", "!VB");
		param.getAvailValues().put("xml", "!XML");
		
		param.setNative(true);
		res.add(param);
		
		
		return res;
	}

	@Override
	public MacroType getMacroType() {
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		// Returns a TicketCode rather than a TicketContainerMacro, so no macro def name is stamped
		// on it here.
		TicketElement element = new TicketCode();
		return element;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		return null;
	}

	@Override
	public int getWikiOptions() {
		// Zero sets no option bits, the same value dataset and json return.
		return 0;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
