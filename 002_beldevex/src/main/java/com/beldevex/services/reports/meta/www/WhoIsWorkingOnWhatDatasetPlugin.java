/*
 * Registers the WhoIsWorkingOnWhat dataset and two localization classes with the plugin's
 * extension points, and declares no extension points of its own.
 */
package com.beldevex.services.reports.meta.www;

import com.evtanix.datasets.PKEPDatasets;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.srvapi.IPlugin;

public class WhoIsWorkingOnWhatDatasetPlugin extends PKPlugin implements IPlugin {

	public void doRegistration() {
		putExtension(PKEPDatasets.class, WhoIsWorkingOnWhat.class);
		putExtension(PKEPLocalizations.class, WWWLocalization.class);	
		putExtension(PKEPLocalizations.class, WWWLocalization_ru.class );	
	}

	public void doExtensionPointsRegistration() {
	}

}
