/*
 * Adds the f_super_not_estimated integer field to the CDOutline table for the Everyone group. It
 * then drops four fields from the CDOutline filetype.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upgrade_004_00 extends DataPreparationProcedure {
	public Upgrade_004_00() {
		super(Upgrade_004_00.class.getName());
	}

	@Override
	public void run() throws Exception {
		IFiletype ft = Helper.getFiletype(CDOutline.class);
		// Same lookup pattern as in Upgrade_003_08: the full name of the nested Table class is the
		// key, and the ITable cast gives the id.
		long tabId = ((IFiletype.ITable)ft.getTables().get(CDOutline.Table.class.getName())).getId();
		FTF_INT field = CDOutline.f_super_not_estimated;
		PrepareRoot.addField(tabId, field, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
		// All four drops act on the filetype obtained above, not on the table id.
		Helper.dropField(ft, MyTasks.f_folder.getName());
		Helper.dropField(ft, CDOutline.f_super_parent_estimate.getName());
		Helper.dropField(ft, ProjectOverview.f_due_datetime_has_value.getName());
		Helper.dropField(ft, ProjectOverview.f_start_datetime_has_value.getName());
	}
	
}
