/*
 * Upgrade step that registers the transaction dispatcher as a service file under the root service.
 * The file gets the fixed reserved id and the dispatcher's class name as its key. The step then
 * rewrites the key of the reserved workflow-test file to a name built from FTWorkflowDef's class
 * name.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef;
import com.beldevex.server.plugins.kernel.services.TranDispatcher;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upgrade_000_04 extends DataPreparationProcedure {

	/**
	 * Registers the procedure under its own class name.
	 */
	public Upgrade_000_04() {
		super(Upgrade_000_04.class.getName());
	}

	@Override
	public void run() throws Exception {
		// One IGeneral instance performs both the create and the update.
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		//create Transaction dispatcher
		gen.createFile(SrvApiConsts.ReservedKeys.SRV_ROOT_SERVICE.getKey(), FTService.class,
				TFile.name, "Transaction Dispatcher",
				TFile.id, SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey(),
				TFileKey.key, TranDispatcher.class.getName()
		);

		//set workflow test by responsible
		gen.updateFile(SrvApiConsts.ReservedKeys.WF_TEST_BY_RESPOSINBLE.getKey(), TFileKey.key, FTWorkflowDef.class.getName()+".keys.TestByResponsible.bs");
		
	}

}
