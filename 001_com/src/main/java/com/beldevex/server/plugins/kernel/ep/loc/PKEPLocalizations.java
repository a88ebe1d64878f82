/*
 * Collects PKLocalization extensions and, in registerFiles, registers the texts of each one. Texts
 * put in code go to the server bundle cache as a parsed l10n file. When an extension supplies no
 * such file, its class and resource name go to ServerCorePlugin instead.
 */
package com.beldevex.server.plugins.kernel.ep.loc;

import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.plugins.kernel.ServerCorePlugin;
import com.beldevex.server.srvapi.i18n.IL10nFile;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

public class PKEPLocalizations extends PKExtensionPoint {

	public PKEPLocalizations(){
		setSingleExtensionInstances(true);
		setExtensionClass(PKLocalization.class);
	}	
	
	public void registerFiles(){
		for (String id : getExtensions().keySet()) {
			PKLocalization le = (PKLocalization) getExtension(id).getInstance();
			IL10nFile l10nFile = le.getL10nFile();
			// A null file means nothing was put in code, so the fallback registers the resource
			// named after the class, e.g. Foo.l10n for class Foo.
			if (null != l10nFile) {
				ApiStack.getApi().getIntfImplementor(IServerBundleCache.class).registerL10nFile(l10nFile, null);
			} else {
				ServerCorePlugin.registerMessages(le.getClass(), le.getResourceName());
			}
			
		}
	}

}
