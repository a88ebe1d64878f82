/*
 * Grants the MilestoneManagers group five kinds of access on the FTMilestone filetype through
 * DPPHelper.addAccess: insert, update, SET_ND, SET_ORDNO and REDO_TREE. These are the same five
 * access types that UpgRevokePMAccessToMilestone takes away from project managers.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class UpgMilestoneManagersPermissions extends DataPreparationProcedure{
	public UpgMilestoneManagersPermissions() {
		super("Milestone Managers Permissions");
	}

	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);

		// The target is the filetype id, looked up by class name on each call, not a single field,
		// so each grant covers the whole milestone type.
		DPPHelper.addAccess(meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.INSERT, SrvApiConsts.Groups.MilestoneManagers.id);
		DPPHelper.addAccess(meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.UPDATE, SrvApiConsts.Groups.MilestoneManagers.id);
		DPPHelper.addAccess(meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.SET_ND, SrvApiConsts.Groups.MilestoneManagers.id);
		DPPHelper.addAccess(meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.SET_ORDNO, SrvApiConsts.Groups.MilestoneManagers.id);
		DPPHelper.addAccess(meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.REDO_TREE, SrvApiConsts.Groups.MilestoneManagers.id);
	}
	
}
