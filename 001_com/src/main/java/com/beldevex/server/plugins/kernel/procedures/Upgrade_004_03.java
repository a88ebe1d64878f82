/*
 * Adds the skip_approval column to the workflow table of the FTFile filetype.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upgrade_004_03 extends DataPreparationProcedure {

	public Upgrade_004_03() {
		super(Upgrade_004_03.class.getName());
	}
	
	@Override
	public void run() throws Exception {
		IFiletype ft = Helper.getFiletype(FTFile.class);
		long tabId = ((IFiletype.ITable)ft.getTables().get(TFileWorkflow.class.getName())).getId();
		// Unlike the PrepareRoot.addField calls, which pass null as the last argument, this passes
		// WorkflowReaders and then WorkflowManagers as the two groups.
		DPPHelper.addField(tabId, TFileWorkflow.skip_approval, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.WorkflowManagers);
		
	}
}
