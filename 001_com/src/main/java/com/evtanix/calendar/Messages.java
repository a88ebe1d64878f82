/*
 * Gives static access to the calendar package's server resource bundle through one
 * ServerBundleProxy created when the class loads.
 */
package com.evtanix.calendar;

import com.beldevex.server.srvapi.i18n.ServerBundleProxy;

/**
 * Looks up localized server strings from the com.evtanix.calendar bundle.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.evtanix.calendar"; //$NON-NLS-1$

    private static final ServerBundleProxy RESOURCE_BUNDLE = new ServerBundleProxy(BUNDLE_NAME);

    /**
     * A literal message that is not looked up through the bundle.
     */
    static final String NO_PRIVATE_KEY = "Google service account is not set";

    /**
     * Key lookup is delegated entirely to the proxy.
     */
    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
