/*
 * Looks up localized text in one resource bundle, loaded once at class initialization, and returns
 * a marked placeholder when a key is absent.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.beldevex.server.plugins.kernel.filesystem.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "title" comes back as "!title!", so callers never see an exception.
			return '!' + key + '!';
		}
	}
}
