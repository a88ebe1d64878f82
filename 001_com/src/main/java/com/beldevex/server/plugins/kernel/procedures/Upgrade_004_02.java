/*
 * Defines the CDPublicInfo custom data source, with Everyone in both group positions and one extra
 * field.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.evtanix.wfp.CDWfpAvailableWorkflows;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.CDPublicInfo;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public class Upgrade_004_02 extends DataPreparationProcedure {

	public Upgrade_004_02() {
		super(Upgrade_004_02.class.getName());
	}
	
	@Override
	public void run() throws Exception {
		// The empty FieldDef array means no plain table columns are included; f_result is the only
		// field.
		DPPHelper.createCustomDS(CDPublicInfo.class, SrvApiConsts.Groups.Everyone, CDPublicInfo.Table.class, 
				SrvApiConsts.Groups.Everyone, new TableDef.FieldDef[0], new IField[]{CDWfpAvailableWorkflows.f_result});		
	}
	
}
