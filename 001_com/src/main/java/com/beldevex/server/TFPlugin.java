package com.beldevex.server;

import com.beldevex.extensions.PKPlugin;
import com.beldevex.server.plugins.kernel.ServerCorePlugin;
import com.beldevex.server.srvapi.IPlugin;

/**
 * Base of the plugins built into the server. They share the server's version and provider and
 * depend on the core plugin; the remaining IPlugin methods are the no-op defaults of PKPlugin.
 */
abstract public class TFPlugin extends PKPlugin implements IPlugin {

	/**
	 * Name the core plugin reports (ServerCorePlugin.getPluginName).
	 */
	public static final String CORE_PLUGIN_NAME = "Beldevex Server Core";

	@Override
	public String getVersion() {
		return ServerCorePlugin.getServerVersion();
	}

	@Override
	public String[] getDependencies() {
		return new String[]{CORE_PLUGIN_NAME};
	}

	@Override
	public String getPluginName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getProviderName() {
		return "Beldevex";
	}
}
