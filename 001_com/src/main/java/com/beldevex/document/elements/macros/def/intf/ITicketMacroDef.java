/*
 * Describes a macro definition: its name, XML tag, optional UI settings, parameter definitions and
 * macro type. It also acts as a factory for new element instances, and can give DOM options for a
 * given macro instance.
 */
package com.beldevex.document.elements.macros.def.intf;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.DOMOptions;

import java.util.List;

public interface ITicketMacroDef  {

	String getName();
	
	String getXmlTag();
	
	MacroUI getUISettings();
	
	List<TicketMacroParamDef> getParamDefs();
		
	MacroType getMacroType();


	TicketElement getInstance();


	DOMOptions getDOMOptions(ITicketMacro macro);


	int getWikiOptions();


	List<Long> getAllowedForGroups();


}
