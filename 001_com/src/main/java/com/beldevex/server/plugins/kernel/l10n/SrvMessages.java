package com.beldevex.server.plugins.kernel.l10n;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

/**
 * Obtains resource strings from the server message catalog
 * through a <code>ServerBundleProxy</code>.
 */
public class SrvMessages {
	private static final String BUNDLE_NAME = "com.beldevex.server.plugins.kernel.l10n.messages";
	/**
	 * Created once when the class loads, and every lookup goes through this single proxy.
	 */
	private static final ServerBundleProxy RESOURCE_BUNDLE = new ServerBundleProxy(BUNDLE_NAME);
	
	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
