/*
 * Plugin that declares no extension points and registers TagsData as a field function.
 */
package com.evtanix.tags;

import com.beldevex.server.TFPlugin;
import com.beldevex.server.plugins.kernel.ep.view.PKEPFieldFunctions;

public class TagsPlugin extends TFPlugin {

	public void doExtensionPointsRegistration() {
	}

	public void doRegistration() {
		putExtension(PKEPFieldFunctions.class, TagsData.class);
	}
}
