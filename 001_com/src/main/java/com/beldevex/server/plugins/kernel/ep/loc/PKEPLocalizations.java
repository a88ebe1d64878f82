package com.beldevex.server.plugins.kernel.ep.loc;

import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.plugins.kernel.ServerCorePlugin;

public class PKEPLocalizations extends PKExtensionPoint {

	public PKEPLocalizations(){
		setSingleExtensionInstances(true);
		setExtensionClass(PKLocalization.class);
	}	
	
	/**
	 * Registers the messages of every localization extension, resolving each bundle name against
	 * that extension's own class.
	 */
	public void registerFiles(){
		for (String id : getExtensions().keySet()) {
			PKLocalization le = (PKLocalization) getExtension(id).getInstance();
			ServerCorePlugin.registerMessages(le.getClass(), le.getResourceName());
			
		}
	}

}
