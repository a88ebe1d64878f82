/*
 * Empty PKLocalization subclass, registered with the base one under the _ru name.
 */
package com.evtanix.macros.reporting.fieldlink;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class FieldLinkLocalization_ru extends PKLocalization {

}
