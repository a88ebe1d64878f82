package com.beldevex.services.plugins.prjtemplates;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

/**
 * English texts of the basic project template, in PkBasicProjectTemplatesLocalization.l10n.
 */
public class PkBasicProjectTemplatesLocalization extends PKLocalization {
}
