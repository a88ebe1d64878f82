/*
 * Mirrors efiles_messages but returns messages_ru.l10n as the resource name for PKLocalization.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class efiles_messages_ru extends PKLocalization {

	@Override
	public String getResourceName() {
		return "messages_ru.l10n"; //$NON-NLS-1$
	}

}
