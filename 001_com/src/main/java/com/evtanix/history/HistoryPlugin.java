/*
 * Plugin named History that registers three history database objects: the task-activity dataset
 * and the op and op-field types.
 */
package com.evtanix.history;

import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.server.TFPlugin;

public class HistoryPlugin extends TFPlugin {

	@Override
	public String getPluginName() {
		
		return "History";
	}

	@Override
	public void doExtensionPointsRegistration() {
	}

	@Override
	public void doRegistration() {
		
		putExtension(PKEPDBObjects.class, CDHistTaskActivity.class);
		putExtension(PKEPDBObjects.class, THistOp.class);
		putExtension(PKEPDBObjects.class, THistOpField.class);
	}

}
