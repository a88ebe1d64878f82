/*
 * Creates the issue subtype configuration file type in system data, with registered users and
 * project managers as groups. It then creates a table definition file in it for the
 * subtype-to-workflow table, adds the issue subtype id field to that table, and unloads the file
 * type headers.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;

/**
 * Creates the issue subtype to workflow configuration filetype 
 */
@Deprecated
public class Upg_110817_FTIssueSubtype2Workflow extends DataPreparationProcedure{
	
	public Upg_110817_FTIssueSubtype2Workflow() {
		super("Workflow defaults");
	}

	@Override
	public void run() throws Exception {
		long ftId = PrepareRoot.createFiletype(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTIssueSubtypeConf.class, SrvApiConsts.Groups.RegisteredUsers, SrvApiConsts.Groups.ProjectManagers, SrvApiConsts.Groups.ProjectManagers ,SrvApiConsts.Groups.ProjectManagers,SrvApiConsts.Groups.ProjectManagers,SrvApiConsts.Groups.ProjectManagers, 262144L);
		// The table is created as a file under the new file type's id and named by the table class
		// name. Its returned id is the table id that addField expects.
		long tabId = Helper.createFile(ftId, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTIssueSubtypeConf.TIssueSubtype2Workflow.class.getName()));
		PrepareRoot.addField(tabId, FTIssueSubtypeConf.is2w_issue_subtype_id, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.ProjectManagers);
		PrepareRoot.unloadFiletypeHeaders();
	}
}
