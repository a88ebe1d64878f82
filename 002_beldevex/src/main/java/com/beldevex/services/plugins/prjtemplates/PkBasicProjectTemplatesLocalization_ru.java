package com.beldevex.services.plugins.prjtemplates;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

/**
 * Russian texts of the basic project template, in PkBasicProjectTemplatesLocalization_ru.l10n.
 */
public class PkBasicProjectTemplatesLocalization_ru extends PKLocalization {
}
