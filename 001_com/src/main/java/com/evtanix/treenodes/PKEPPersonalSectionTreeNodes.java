/*
 * Extension point that accepts IPKPersonalSectionTreeNode implementations and is configured for
 * single extension instances.
 */
package com.evtanix.treenodes;

import com.beldevex.extensions.PKExtensionPoint;

public class PKEPPersonalSectionTreeNodes extends PKExtensionPoint {
	public PKEPPersonalSectionTreeNodes() {
		setExtensionClass(IPKPersonalSectionTreeNode.class);
		setSingleExtensionInstances(true);
	}
}
