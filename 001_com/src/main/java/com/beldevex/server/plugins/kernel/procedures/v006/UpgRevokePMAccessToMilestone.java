/*
 * Removes five kinds of access on the FTMilestone filetype from the project managers group, acting
 * under the ROOT key. These are insert, update, REDO_TREE, SET_ND and SET_ORDNO, the same set that
 * UpgMilestoneManagersPermissions grants to the MilestoneManagers group.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class UpgRevokePMAccessToMilestone extends DataPreparationProcedure{
	public UpgRevokePMAccessToMilestone() {
		super("Revoke PM Access to Milestone");
	}

	@Override
	public void run() throws Exception {
		IFileApi.IAccessControl acc=(IFileApi.IAccessControl) ApiStack.getInterface(IFileApi.IAccessControl.class);
		IFileApi.IMeta meta=(IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		// Here the group is named by its reserved key, GRP_PROJECT_MANAGERS, rather than by a
		// Groups id as in the grant procedures. The filetype id is resolved again by class name
		// for each of the five revokes.
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.INSERT);
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.UPDATE);
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.REDO_TREE);
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.SET_ND);
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), meta.getFiletypeId(FTMilestone.class.getName()), Consts.AccessType.SET_ORDNO);
		
	}
	
}
