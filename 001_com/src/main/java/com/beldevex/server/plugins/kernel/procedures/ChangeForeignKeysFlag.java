/*
 * An upgrade procedure that identifies itself to its base class by its fully qualified class name.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.srvapi.UpgradeProcedure;

public class ChangeForeignKeysFlag extends UpgradeProcedure {

	public ChangeForeignKeysFlag() {
		super(ChangeForeignKeysFlag.class.getName());
	}

	@Override
	public void run() throws Exception {
	}

}
