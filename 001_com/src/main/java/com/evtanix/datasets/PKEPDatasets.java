/*
 * Extension point for IPKDataset, with one instance per extension.
 */
package com.evtanix.datasets;

import com.beldevex.extensions.PKExtensionPoint;

public class PKEPDatasets extends PKExtensionPoint {
	public PKEPDatasets() {
		setExtensionClass(IPKDataset.class);
		setSingleExtensionInstances(true);
	}
}
