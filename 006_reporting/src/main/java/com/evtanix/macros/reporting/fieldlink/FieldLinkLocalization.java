/*
 * Empty PKLocalization subclass, registered by the plugin for the field-link macro.
 */
package com.evtanix.macros.reporting.fieldlink;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class FieldLinkLocalization extends PKLocalization {

}
