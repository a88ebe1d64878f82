/*
 * Turns the built-in macro and category lists from RegisteredMacros into the maps the registry
 * loads on first read.
 */
package com.beldevex.document.elements.macros.def;

import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SystemMacrosInstaller implements RegisteredMacros.IMacrosInstaller {

	@Override
	public HashMap<String, ITicketMacroDef> getMacros() {
		HashMap<String, ITicketMacroDef> result = new HashMap<String, ITicketMacroDef>();
		List<ITicketMacroDef> systemMacros = RegisteredMacros.getSystemMacros();
		for(ITicketMacroDef system : systemMacros)
		{
			// Keyed by lower-case name to match byName; a later definition with the same name
			// replaces an earlier one.
			result.put(system.getName().toLowerCase(), system);
		}
		return result;
	}

	@Override
	public LinkedHashMap<String, ITicketMacroCategory> getCategories() {
		LinkedHashMap<String, ITicketMacroCategory> result = new LinkedHashMap<String, ITicketMacroCategory>();
		List<ITicketMacroCategory> mCategories = RegisteredMacros.getSystemCategories();
		for(ITicketMacroCategory system : mCategories)
		{
			// The LinkedHashMap keeps the order of getSystemCategories, keyed by each category's
			// KEY.
			result.put(system.getKey(), system);
		}
		return result;
	}

}
