package com.beldevex.services.plugins.prjtemplates;

import com.evtanix.projecttemplates.PKEPProjectTemplates;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.srvapi.IPlugin;

/**
 * Built-in plugin offering the basic project template and its texts.
 */
public class PkBasicProjectTemplatesPlugin extends PKPlugin implements IPlugin {

	@Override
	public void doRegistration() {
		putExtension(PKEPProjectTemplates.class, PkBasicProjectTemplate.class);

		putExtension(PKEPLocalizations.class, PkBasicProjectTemplatesLocalization.class);
		putExtension(PKEPLocalizations.class, PkBasicProjectTemplatesLocalization_ru.class);
	}

	/**
	 * This plugin declares no extension points of its own.
	 */
	@Override
	public void doExtensionPointsRegistration() {
	}

}
