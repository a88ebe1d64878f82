/*
 * Extension point for macro extensions that sets the rules a macro definition must meet.
 * validateExtension casts the extension's instance to IPKMacro and runs validateMacro.
 * validateMacro throws RuntimeException on the first rule broken: a null definition or name, a
 * name not matching IDENTIFIER_REGEXP, no extension class name, a name clash with a held
 * extension, or a bad parameter.
 */
package com.evtanix.macros;

import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroParamDef;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;

public class PKEPMacros extends PKExtensionPoint {
	
	/**
	 * A letter or underscore, then one or more letters, digits, underscores or hyphens. So
	 * "my-macro" passes, while "a" (too short), "1ab" and "-ab" fail.
	 */
	private static final String IDENTIFIER_REGEXP = "^[a-zA-Z_]{1}[a-zA-Z0-9_\\-]+$";
	
	public PKEPMacros() {
		setExtensionClass(IPKMacro.class);
        setSingleExtensionInstances(true);
	}	
	
	public void validateMacro(IPKMacro instance) {
		PKMacroDef def = instance.getDefinition();
		if(def == null)
			throw new RuntimeException("Macro definition is null");
		String name = def.getMacroName();
		if(name == null)
			throw new RuntimeException("Macro name is null");
		if(!name.matches(IDENTIFIER_REGEXP))
			throw new RuntimeException("Invalid macro name: " + name);
		if(def.getExtentionClassName() == null)
			throw new RuntimeException("ExtentionClassName not defined for macro: " + name);
		// Compares getName() case-insensitively against each extension already held, so "Foo"
		// clashes with "foo".
		for(IPKExtension extension : this.getExtensions().values()) {
			assert extension.getInstance() instanceof IPKMacro;
			IPKMacro existing = (IPKMacro)extension.getInstance();
			if(existing.getDefinition().getName().equalsIgnoreCase(def.getName()))
				throw new RuntimeException("Macro with name \"" + existing.getDefinition().getName() + "\" already registered");
		}
		for(PKMacroParamDef pdef : def.getMacroParamDefs()) {
			if(pdef.getName() == null)
				throw new RuntimeException("Macro parameter name is null");
			if(!pdef.getName().matches(IDENTIFIER_REGEXP))
				throw new RuntimeException("Invalid macro parameter name: " + pdef.getName());
			// Compares by identity so a parameter is not counted as its own duplicate; the scan
			// grows with the square of the parameter count.
			for(PKMacroParamDef otherPdef : def.getMacroParamDefs())
				if(otherPdef != pdef && pdef.getName().equals(otherPdef.getName()))
					throw new RuntimeException("Duplicated parameter: " + pdef.getName() + " for macro: " + def.getMacroName());
			if(pdef.isMandatory() && pdef.getDefaultValue() != null)
				throw new RuntimeException("Mandatory macro parameter " + pdef.getName() + " can not have default value!");
		}
	}
	
	protected void validateExtension(IPKExtension ext) {
		IPKMacro macro = (IPKMacro)ext.getInstance();
		validateMacro(macro);			
	}

}
