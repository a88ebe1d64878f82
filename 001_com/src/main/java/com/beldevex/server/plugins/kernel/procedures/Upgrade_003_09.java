/*
 * Removes the descr field from the CDOutline filetype, unloading the cached filetype headers
 * first.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.DataPreparationProcedure;

public class Upgrade_003_09 extends DataPreparationProcedure {
	public Upgrade_003_09() {
		super(Upgrade_003_09.class.getName());
	}

	@Override
	public void run() throws Exception {
	
		// Runs before the drop; Upgrade_004_00 drops fields without this call.
		PrepareRoot.unloadFiletypeHeaders();
		Helper.dropField(Helper.getFiletype(CDOutline.class), TFile.descr.getName());
	}
	
}
