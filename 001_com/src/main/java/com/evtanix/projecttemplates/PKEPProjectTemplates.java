/*
 * Extension point collecting IPKProjectTemplate implementations, with single extension instances
 * enabled.
 */
package com.evtanix.projecttemplates;

import com.beldevex.extensions.PKExtensionPoint;

public class PKEPProjectTemplates extends PKExtensionPoint {
	public  PKEPProjectTemplates() {
		setExtensionClass(IPKProjectTemplate.class);
		setSingleExtensionInstances(true);
	}

}
