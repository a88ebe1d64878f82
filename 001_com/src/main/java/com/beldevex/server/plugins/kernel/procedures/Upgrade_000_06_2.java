/*
 * Grants the IssueCreators group UPDATE on the workflow-related fields of the issue filetype, and
 * SET_ND and SET_ORDNO on the filetype itself. The filetype is unloaded first and then fetched
 * through IMeta, and every grant goes through DPPHelper.addAccess.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

public class Upgrade_000_06_2 extends DataPreparationProcedure {

	public Upgrade_000_06_2() {
		super(Upgrade_000_06_2.class.getName());
	}


	@Override
	public void run() throws Exception {

		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft;

		
		// Fourteen field definitions; only their names are used, to look fields up on the issue
		// filetype.
		TableDef.FieldDef[] defs = new TableDef.FieldDef[]{
				TFile.state,
				TFileWorkflow.workflow_def_id, 
				TFileWorkflow.result_id ,
				TFileWorkflow.due_datetime ,
				TFileWorkflow.start_datetime ,
				TFileWorkflow.assignee_id ,
				TFileWorkflow.assignee_group_id ,
				TFileWorkflow.follow_up_id ,
				TFileWorkflow.follow_up_group_id ,
				TFileWorkflow.default_issue_subtype_id ,
				TFileWorkflow.issue_subtype_id ,
				TFileWorkflow.activity_command ,
				TFileWorkflow.severity ,
				TFileWorkflow.actor_state ,
		};
		
		// Unloading before the fetch makes getFiletype load the issue filetype again instead of
		// returning an already loaded instance.
		PrepareRoot.unloadFiletype(Helper.getFiletypeId(FTIssue.class));
		ft = meta.getFiletype(FTIssue.class);
		for (TableDef.FieldDef def : defs) {
			// The null check skips any listed name the issue filetype does not resolve, so a
			// missing field yields no grant and no error.
			IField field = ft.queryField(def.getName());
			if(null!=field)
				DPPHelper.addAccess(field.getId(),Consts.AccessType.UPDATE,SrvApiConsts.Groups.IssueCreators.id);
		}
		// These two grants target the filetype id, not a field id.
		DPPHelper.addAccess(ft.getId(),Consts.AccessType.SET_ND,SrvApiConsts.Groups.IssueCreators.id);
		DPPHelper.addAccess(ft.getId(),Consts.AccessType.SET_ORDNO,SrvApiConsts.Groups.IssueCreators.id);

	}

}
