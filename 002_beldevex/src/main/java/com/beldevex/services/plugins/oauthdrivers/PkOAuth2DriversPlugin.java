/*
 * Registers the five driver classes listed below with the PKEPOAuth2Drivers extension point when
 * the plugin is registered, and declares no extension points of its own.
 */
package com.beldevex.services.plugins.oauthdrivers;

import com.evtanix.oauthdriver.PKEPOAuth2Drivers;
import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.srvapi.IPlugin;

public class PkOAuth2DriversPlugin extends PKPlugin implements IPlugin {

	@Override
	public void doRegistration() {
		// Each driver is registered by its class rather than as an instance.
		putExtension(PKEPOAuth2Drivers.class, PKOAuth2FacebookDriver.class);
		putExtension(PKEPOAuth2Drivers.class, PKOAuth2GoogleDriver.class);
		putExtension(PKEPOAuth2Drivers.class, PKOAuth2GitHubDriver.class);
		putExtension(PKEPOAuth2Drivers.class, PKOAuth2LinkedInDriver.class);
		putExtension(PKEPOAuth2Drivers.class, PKOAuth2YandexDriver.class);
	}

	@Override
	public void doExtensionPointsRegistration() {
	}

}
