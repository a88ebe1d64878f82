/*
 * Looks up the plugin's message strings by key through one static proxy over the webclient
 * messages bundle.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

public class Messages {
	private static final String BUNDLE_NAME = "com.beldevex.server.plugins.webclient.messages";//$NON-NLS-1$
	
	private static final ServerBundleProxy RESOURCE_BUNDLE = 
		new ServerBundleProxy(BUNDLE_NAME);

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
