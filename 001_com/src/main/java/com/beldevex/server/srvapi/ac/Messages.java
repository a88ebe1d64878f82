/*
 * Looks up localized strings by key from a single bundle proxy for this package's messages bundle,
 * built once when the class loads.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

public class Messages {
	private static final String BUNDLE_NAME = "com.beldevex.server.srvapi.ac.messages"; //$NON-NLS-1$

	private static final ServerBundleProxy RESOURCE_BUNDLE = new ServerBundleProxy(BUNDLE_NAME);

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
