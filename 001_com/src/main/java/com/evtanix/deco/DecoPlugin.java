/*
 * Plugin that registers the task-context dataset as a database object extension.
 */
package com.evtanix.deco;

import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.server.TFPlugin;

public class DecoPlugin extends TFPlugin {

	@Override
	public void doExtensionPointsRegistration() {

	}

	@Override
	public void doRegistration() {
		putExtension(PKEPDBObjects.class, CDDecoTaskContext.class);
		
	}

}
