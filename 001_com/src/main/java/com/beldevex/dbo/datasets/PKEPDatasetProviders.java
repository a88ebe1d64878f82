package com.beldevex.dbo.datasets;

import com.beldevex.extensions.PKExtensionPoint;

/**
 * Dataset providers, asked in turn for a request's target.
 */
public class PKEPDatasetProviders extends PKExtensionPoint {

	public PKEPDatasetProviders() {
		setExtensionClass(PKEPDatasetProvider.class);
	}
}
