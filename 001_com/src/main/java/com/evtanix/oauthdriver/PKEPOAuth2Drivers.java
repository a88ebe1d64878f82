/*
 * Extension point whose extensions implement IPKOAuth2Driver, with single extension instances
 * enabled.
 */
package com.evtanix.oauthdriver;

import com.beldevex.extensions.PKExtensionPoint;

public class PKEPOAuth2Drivers extends PKExtensionPoint {
	public PKEPOAuth2Drivers() {
		setExtensionClass(IPKOAuth2Driver.class);
		setSingleExtensionInstances(true);
	}
}
