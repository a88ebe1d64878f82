/*
 * An empty localization class that WebClntPlugin registers under PKEPLocalizations.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class WebClntPluginLocalization extends PKLocalization {
}
