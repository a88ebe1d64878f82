/*
 * Defines the reporting macro category by an identifier key and a separate name key.
 */
package com.beldevex.document.elements.macros.def.category;

import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;

public class ReportingMacroCategory implements ITicketMacroCategory {
	
	public static String KEY = "pk.macro.category.reporting"; 

	/**
	 * Reads the static field, so all instances share this key.
	 */
	public String getKey() {
		return KEY;
	}
	
	@Override
	public String getNameKey() {
		return "mCategoryReporting";
	}

}
