/*
 * Supplies the resource name messages.properties to the PKLocalization base class by overriding
 * getResourceName.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.ep.loc.PKLocalization;

public class efiles_messages extends PKLocalization {

	@Override
	public String getResourceName() {
		return "messages.properties"; //$NON-NLS-1$
	}

}
