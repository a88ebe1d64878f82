/*
 * Lets a macro category extension hand over its category definition.
 */
package com.evtanix.macros;

import com.beldevex.document.elements.macros.def.user.intf.PKMacroCategoryDef;

public interface IPKMacroCategory {
	
	PKMacroCategoryDef getDefinition();

}
