/*
 * Declares an empty subclass of PKLocalization that adds no members and overrides nothing.
 */
package com.beldevex.server.plugins.kernel.l10n;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class srvmessages_en extends PKLocalization {
	
}
