/*
 * Creates the localization-template custom data source through DPPHelper.createCustomDS, then
 * unloads all filetype headers. Administrators are passed for the source class and Everyone for
 * its table, with no extra field definitions and one result field.
 */
package com.evtanix.wfp;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public class Upg_111128_CDWfpGenerateLocalization extends DataPreparationProcedure {
	@Override
	public void run() throws Exception {
		DPPHelper.createCustomDS(
				CDWfpGenerateLocalizationTemplate.class, SrvApiConsts.Groups.Administrators, 
				CDWfpGenerateLocalizationTemplate.Table.class, SrvApiConsts.Groups.Everyone, 
				new TableDef.FieldDef[0]
				, new IField[]{CDWfpAvailableWorkflows.f_result});
		PrepareRoot.unloadFiletypeHeaders();
	}
}
