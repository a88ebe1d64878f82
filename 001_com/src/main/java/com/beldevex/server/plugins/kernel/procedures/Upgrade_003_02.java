/*
 * Widens read access on blob history, renames two reserved issue subtype files, and adds an
 * ordering field to two data sources. Access goes through DPPHelper.addAccess, and the renames set
 * name and key in one gen.updateFile call per file. The same f_ord field object is added to the
 * ProjectOverview and MilestoneFiles tables after filetype headers are unloaded.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.BLOBHistory;
import com.beldevex.server.plugins.kernel.cd.BLOBHistoryValue;
import com.beldevex.server.plugins.kernel.cd.MilestoneFiles;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upgrade_003_02 extends DataPreparationProcedure {
	public Upgrade_003_02() {
		super(Upgrade_003_02.class.getName());
	}

	@Override
	public void run() throws Exception {

		// allow everyone to read blob history
		DPPHelper.addAccess(Helper.getFieldId(BLOBHistoryValue.class, BLOBHistoryValue.f_data.getName()), 
				Consts.AccessType.READ, Groups.Everyone.id);

		// The created, creator and version fields are found by name on the BLOBHistory filetype,
		// each getting READ for Everyone. The BLOBHistoryValue data field above was found through
		// Helper.getFieldId instead.
		IFiletype ft = Helper.getFiletype(BLOBHistory.class);
		
		DPPHelper.addAccess(ft.getField(BLOBHistory.f_created.getName()).getId(), Consts.AccessType.READ, Groups.Everyone.id);
		DPPHelper.addAccess(ft.getField(BLOBHistory.f_creator.getName()).getId(), Consts.AccessType.READ, Groups.Everyone.id);
		DPPHelper.addAccess(ft.getField(BLOBHistory.f_ver.getName()).getId(), Consts.AccessType.READ, Groups.Everyone.id);

		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// Each call sets both the display name and the key string of a reserved issue subtype
		// file.
		gen.updateFile(ReservedKeys.IST_FEATURE_REQUEST.getKey(), TFile.name, "Feature", TFileKey.key, "com.beldevex.server.plugins.kernel.files.FTIssueSubtype.keys.Feature");
		gen.updateFile(ReservedKeys.IST_BUG.getKey(), TFile.name, "Defect", TFileKey.key, "com.beldevex.server.plugins.kernel.files.FTIssueSubtype.keys.Defect");
		
		// Unloaded before the ord field is added to the data source tables below.
		PrepareRoot.unloadFiletypeHeaders();
		
		FTF_SMALLINT ordField = ProjectOverview.f_ord; 
		{
			long tabId = ((IFiletype.ITable)Helper.getFiletype(ProjectOverview.class).getTables()
			.get(ProjectOverview.Table.class.getName())).getId();
			// Added to ProjectOverview with WorkflowReaders; the MilestoneFiles call below passes
			// Everyone instead.
			PrepareRoot.addField(tabId, ordField, ReservedKeys.ROOT.getKey(), Groups.WorkflowReaders, null);
		}

		{
			long tabId = ((IFiletype.ITable)Helper.getFiletype(MilestoneFiles.class).getTables()
			.get(MilestoneFiles.Table.class.getName())).getId();
			PrepareRoot.addField(tabId, ordField, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
		}
	}

}
