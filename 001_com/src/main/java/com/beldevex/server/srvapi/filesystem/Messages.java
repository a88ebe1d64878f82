/*
 * Resolves message keys through one shared ServerBundleProxy for this package's messages bundle,
 * created when the class loads.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

public class Messages {

	private static final String BUNDLE_NAME = "com.beldevex.server.srvapi.filesystem.messages"; //$NON-NLS-1$

	private static final ServerBundleProxy RESOURCE_BUNDLE =
		new ServerBundleProxy(BUNDLE_NAME);

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
