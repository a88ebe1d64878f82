/*
 * Registers the CDWfpAvailableWorkflows custom data source for project readers and its table for
 * everyone. It passes no extra table field definitions and one result field, then unloads the file
 * type headers.
 */
package com.evtanix.wfp;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.IField;

/**
 * Creates the CDWfpAvailableWorkflows custom data source 
 */
public class Upg_110818_CDWfpAvailableWorkflows extends DataPreparationProcedure{
	public Upg_110818_CDWfpAvailableWorkflows() {
		super("Create CDWfpAvailableWorkflows");
	}

	@Override
	public void run() throws Exception {
		// The empty FieldDef array adds no table columns here; f_result is the only field passed.
		DPPHelper.createCustomDS(CDWfpAvailableWorkflows.class, SrvApiConsts.Groups.ProjectReaders, CDWfpAvailableWorkflows.Table.class, SrvApiConsts.Groups.Everyone, new TableDef.FieldDef[] {}, new IField[] {CDWfpAvailableWorkflows.f_result});
		PrepareRoot.unloadFiletypeHeaders();
	}
}
