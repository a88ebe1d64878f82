/*
 * Moves read access on eight ContextTeamMembers fields from the TeamMembers group to the Everyone
 * group. Each field id is resolved from the filetype metadata by field name, and both changes are
 * made under the ROOT key.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

public class UpgContextTeamMembersAccess extends DataPreparationProcedure {
	public UpgContextTeamMembersAccess() {
		super("Change access for ContextTeamMembers");
	}
	void changeAccess(IName field) {
		IFileApi.IAccessControl acc=(IFileApi.IAccessControl) ApiStack.getInterface(IFileApi.IAccessControl.class);
		IFileApi.IMeta meta=(IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		IFiletype ft=meta.getFiletype(ContextTeamMembers.class);
		
		// The revoke runs before the grant for the same field id, so the field ends with READ held
		// by Everyone rather than by TeamMembers.
		acc.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.TeamMembers.id, ft.getField(field.getName()).getId(), Consts.AccessType.READ);
		acc.grantAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone.id, ft.getField(field.getName()).getId(), Consts.AccessType.READ);
	}
	@Override
	public void run() throws Exception {
		// One call per field; a field not listed here keeps its existing access.
		changeAccess(ContextTeamMembers.f_project_id);
		changeAccess(ContextTeamMembers.f_user_id);
		changeAccess(ContextTeamMembers.f_group_id);
		changeAccess(ContextTeamMembers.f_manager_level);
		changeAccess(ContextTeamMembers.f_context_path);
		changeAccess(ContextTeamMembers.f_user_email);
		changeAccess(ContextTeamMembers.f_access_level);
		changeAccess(ContextTeamMembers.f_user_to_project_id);
	}
	
}
