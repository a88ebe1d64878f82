package com.beldevex.dbo;

import com.beldevex.extensions.PKExtensionPoint;

/**
 * Actualizers of database objects, by class. The table and upgrade-procedure actualizers are
 * always there.
 */
public class PKEPDBOActualizers extends PKExtensionPoint {

	public PKEPDBOActualizers() {
		setExtensionClass(DBOActualizer.class);
		putExtension(ExDBOATables.class.getName(), ExDBOATables.class);
		putExtension(ExDBOAUpgProcedures.class.getName(), ExDBOAUpgProcedures.class);
	}
}
