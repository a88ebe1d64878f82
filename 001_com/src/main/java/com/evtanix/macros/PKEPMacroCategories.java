/*
 * Extension point for macro category extensions. validateExtension casts each extension's instance
 * to IPKMacroCategory and passes it to validateMacroCategory.
 */
package com.evtanix.macros;

import com.beldevex.document.elements.macros.def.user.intf.PKMacroCategoryDef;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;

public class PKEPMacroCategories extends PKExtensionPoint {
	
	public PKEPMacroCategories() {
		setExtensionClass(IPKMacroCategory.class);
        setSingleExtensionInstances(true);
	}	
	
	/**
	 * Throws RuntimeException if the definition, its name key or its extension class name is null.
	 * The definition is checked first, so a null definition is reported before anything is read
	 * from it.
	 */
	public void validateMacroCategory(IPKMacroCategory instance) {
		PKMacroCategoryDef def = instance.getDefinition();
		if(def == null)
			throw new RuntimeException("Category definition is null");
		String name = def.getNameKey();
		if(name == null)
			throw new RuntimeException("Category name is null");
		String ext = def.getExtentionClassName();
		if(ext == null)
			throw new RuntimeException("Category extention class name is null");	
	}
	
	protected void validateExtension(IPKExtension ext) {
		IPKMacroCategory cat = (IPKMacroCategory)ext.getInstance();
		validateMacroCategory(cat);			
	}
}
