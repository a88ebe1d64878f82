/*
 * Lets a macro extension hand over the definition that describes it.
 */
package com.evtanix.macros;

import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;

public interface IPKMacro {
	
	PKMacroDef getDefinition();

}
