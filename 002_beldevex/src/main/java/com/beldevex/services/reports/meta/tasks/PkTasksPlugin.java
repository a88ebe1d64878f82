/*
 * Registers the task dataset and both localization classes with their extension points when the
 * plugin's registration runs.
 */
package com.beldevex.services.reports.meta.tasks;

import com.evtanix.datasets.PKEPDatasets;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.srvapi.IPlugin;

public class PkTasksPlugin extends PKPlugin implements IPlugin {

    @Override
    public void doRegistration() {
        putExtension(PKEPDatasets.class, PKTasks.class);

        putExtension(PKEPLocalizations.class, PKTasksLocalization.class);
        putExtension(PKEPLocalizations.class, PKTasksLocalization_ru.class);
    }

    @Override
    public void doExtensionPointsRegistration() {}

}
