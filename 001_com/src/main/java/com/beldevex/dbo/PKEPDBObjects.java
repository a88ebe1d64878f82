package com.beldevex.dbo;

import com.beldevex.extensions.PKExtensionPoint;

/**
 * Database objects (IDBObject) the plugins put.
 */
public class PKEPDBObjects extends PKExtensionPoint {

	public PKEPDBObjects() {
		setExtensionClass(IDBObject.class);
	}
}
