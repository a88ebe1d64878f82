/*
 * Registers FTIssue.OnInsertTrigger on the issue filetype, whose id is looked up by class through
 * Helper; it is this upgrade procedure's only step.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.srvapi.DataPreparationProcedure;

public class Upgrade_001_03 extends DataPreparationProcedure {

	public Upgrade_001_03() {
		super(Upgrade_001_03.class.getName());
	}

	@Override
	public void run() throws Exception {
		PrepareRoot.addTrigger(Helper.getFiletypeId(FTIssue.class), new FTIssue.OnInsertTrigger());
	}
}
