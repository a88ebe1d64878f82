/*
 * Registers the spent-time dataset and its two localization classes with their extension points
 * when doRegistration runs. doExtensionPointsRegistration is empty, so the plugin defines no
 * extension points of its own.
 */
package com.beldevex.services.reports.meta.time;

import com.evtanix.datasets.PKEPDatasets;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.srvapi.IPlugin;

public class PKSpentTimePlugin extends PKPlugin implements IPlugin{

	@Override
	public void doRegistration() {
		putExtension(PKEPDatasets.class, PKSpentTime.class);
		
		putExtension(PKEPLocalizations.class, PKSpentTimeLocalization.class);
		putExtension(PKEPLocalizations.class, PKSpentTimeLocalization_ru.class);
	}

	@Override
	public void doExtensionPointsRegistration() {
	}

}
