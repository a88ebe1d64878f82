/*
 * Resolves localized strings for this package through one static ServerBundleProxy shared by all
 * callers.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

public class Messages {
	private static final String BUNDLE_NAME = "com.beldevex.server.plugins.kernel.services.messages";

	private static final ServerBundleProxy RESOURCE_BUNDLE = new ServerBundleProxy(BUNDLE_NAME);

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
