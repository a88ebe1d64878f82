/*
 * Html macro category, identified by its fully qualified class name as KEY and by the name key
 * mCategoryHtml.
 */
package com.beldevex.document.elements.macros.def.category;

import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;

public class Html implements ITicketMacroCategory{
	
	public static String KEY = "com.beldevex.document.elements.macros.def.category.Html";  

	public String getKey() {
		return KEY;
	}

	@Override
	public String getNameKey() {
		return "mCategoryHtml";
	}

}
