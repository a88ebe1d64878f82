/*
 * Creates the transition custom data source through DPPHelper.createCustomDS, then unloads all
 * filetype headers. ProjectReaders are passed for the source class and Everyone for its table,
 * with no extra field definitions and its own result field.
 */
package com.evtanix.wfp;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public class Upg_120112_CDWfpTransition extends DataPreparationProcedure {
	@Override
	public void run() throws Exception {
		DPPHelper.createCustomDS(
				CDWfpTransition.class, SrvApiConsts.Groups.ProjectReaders, 
				CDWfpTransition.Table.class, SrvApiConsts.Groups.Everyone, 
				new TableDef.FieldDef[0]
				, new IField[]{CDWfpTransition.f_result});
		PrepareRoot.unloadFiletypeHeaders();
	}
}
