/*
 * The _ru localization, empty like WebClntPluginLocalization and registered beside it.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class WebClntPluginLocalization_ru extends PKLocalization {
}
