/*
 * Adds the workflow id and workflow status fields to the workflow table of the base file type,
 * under the root key, with workflow readers and workflow managers as groups. The table id is found
 * among the file type's tables by the TFileWorkflow class name. After both fields are added, the
 * file type is unloaded by its id.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upg_110816_FTFile_WorkflowFields extends DataPreparationProcedure{
	public Upg_110816_FTFile_WorkflowFields() {
		super("Workflow fields");
	}

	@Override
	public void run() throws Exception {
		IFiletype ft = Helper.getFiletype(FTFile.class);
		long tabId = ft.getTables().get(TFileWorkflow.class.getName()).getId();
		PrepareRoot.addField(tabId, TFileWorkflow.wf_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.WorkflowManagers);		
		PrepareRoot.addField(tabId, TFileWorkflow.wf_status_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.WorkflowManagers);		
		PrepareRoot.unloadFiletype(ft.getId());
	}

}
