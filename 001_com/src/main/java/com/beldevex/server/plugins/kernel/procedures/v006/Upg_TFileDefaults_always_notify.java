/*
 * Adds the always_notify column to the TFileDefaults table of the FTFile filetype through
 * DPPHelper.addField. It passes the ROOT key and the ProjectReaders and ProjectManagers groups;
 * what access each group receives is decided inside addField.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upg_TFileDefaults_always_notify extends DataPreparationProcedure {
	public Upg_TFileDefaults_always_notify() {
		super("Create TFileDefaults.always_notify field");
	}

	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft = meta.getFiletype(FTFile.class);
		// The table is found in the FTFile filetype's tables map by the TFileDefaults class name,
		// so the field lands in that table and not in TFile.
		IFiletype.ITable table = (IFiletype.ITable) ft.getTables().get(TFileDefaults.class.getName());
		DPPHelper.addField(table.getId(),TFileDefaults.always_notify
				,  SrvApiConsts.ReservedKeys.ROOT.getKey()
				,  SrvApiConsts.Groups.ProjectReaders
				,  SrvApiConsts.Groups.ProjectManagers
			);
	}
	
}
