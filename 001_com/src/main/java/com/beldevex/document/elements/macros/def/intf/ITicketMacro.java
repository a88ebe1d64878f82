/*
 * Exposes a macro's definition name and its string parameters, singly or as a map.
 */
package com.beldevex.document.elements.macros.def.intf;

import java.util.HashMap;

public interface ITicketMacro {
    String getMacroDefName();
    
    HashMap<String, String> getParams();
    
    String getParam(String name);
}
