/*
 * Exposes two string keys for a category: its own key and a name key.
 */
package com.beldevex.document.elements.macros.def.intf;

public interface ITicketMacroCategory {
	String getKey();
	String getNameKey();
}
