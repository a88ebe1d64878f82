/*
 * Adds the workflow-default id and state fields to the workflow-defaults table of the file
 * filetype, then unloads that filetype. Both fields are owned by the root key, with
 * WorkflowReaders and ProjectManagers passed as the two groups.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflowDefaults;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upg_111108_WorkflowDefaults extends DataPreparationProcedure {

	/* 
	 * Add workflow defaults to the file.
	 */
	
	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(FTFile.class);
		
		// Both addField calls need this id, and the table is found by its class name among the
		// filetype's tables.
		long tabId = ft.getTables().get(TFileWorkflowDefaults.class.getName()).getId();
		
		PrepareRoot.addField(tabId, TFileWorkflowDefaults.default_wf_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.ProjectManagers);
		PrepareRoot.addField(tabId, TFileWorkflowDefaults.default_wf_state, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.ProjectManagers);
		
		// Unloading comes after both fields are added, once the table layout is final.
		PrepareRoot.unloadFiletype(ft.getId());
	}
	
}
