/*
 * On the plugins-registration-finished server event, installs a RegisteredMacros installer whose
 * maps join the system macros and categories with those MacrosPluginUtils reads from the server.
 * Each call to the installer's methods builds new maps and rereads MacrosPluginUtils. Plugin
 * entries are put in after system ones, so on a key clash the plugin entry replaces the system
 * entry.
 */
package com.beldevex.server.plugins.webclient.srv_ev;

import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroCategoryDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.server.plugins.kernel.ep.srv_ev.ServerEvent;
import com.beldevex.server.plugins.kernel.ep.srv_ev.ServerEventHandler;
import com.beldevex.server.plugins.webclient.MacrosPluginUtils;
import com.beldevex.server.srvapi.IBasicServer;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WebClntSrvEventHandler extends ServerEventHandler {
	
	@Override
	public void handleEvent(final IBasicServer srv, ServerEvent event) {
		// Every other event is ignored.
		if (event ==  ServerEvent.PLUGINS_REGISTRATION_FINISHED)
			RegisteredMacros.setInstaller(getMacrosInstaller(srv));

	}

	private RegisteredMacros.IMacrosInstaller getMacrosInstaller(final IBasicServer srv) {
		return new RegisteredMacros.IMacrosInstaller() {
			
			public HashMap<String, ITicketMacroDef> getMacros() {
				HashMap<String, ITicketMacroDef> res = new HashMap<String, ITicketMacroDef>();
				// Keys are lower-cased names, so "Foo" and "foo" share one slot and the later put
				// wins.
				for(ITicketMacroDef macro:RegisteredMacros.getSystemMacros())
					res.put(macro.getName().toLowerCase(), macro);
				for(PKMacroDef macro:MacrosPluginUtils.getMacros(srv))
					((HashMap) res).put(macro.getName().toLowerCase(), macro);
				return res;
			}
			
			public LinkedHashMap<String, ITicketMacroCategory> getCategories() {
				// LinkedHashMap keeps insertion order: system categories first, then plugin ones;
				// a plugin category that replaces a system key keeps the system entry's position.
				LinkedHashMap<String, ITicketMacroCategory> res = new LinkedHashMap<String, ITicketMacroCategory>();
				for(ITicketMacroCategory category:RegisteredMacros.getSystemCategories())
					res.put(category.getKey(), category);
				for(PKMacroCategoryDef category:MacrosPluginUtils.getMacroCategories(srv))
					((LinkedHashMap) res).put(category.getKey(), category);
				return res;
			}
		};
	}

}
