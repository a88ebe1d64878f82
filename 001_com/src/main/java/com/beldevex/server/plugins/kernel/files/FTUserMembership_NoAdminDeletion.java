/*
 * Runs before flush for user-membership rows. It throws when either the old values or the new
 * values of a row pair the Administrators group with the ADMIN reserved user. Any change that
 * touches that link is therefore rejected, whether it creates the link or moves away from it.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.TFUtils;

public class FTUserMembership_NoAdminDeletion implements
		IFileTriggers.IFileTrigger {

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		// Old and new states are tested separately. Example: changing ADMIN's row from
		// Administrators to another group fails on the old-value branch.
		if(
				(TFUtils.equals(SrvApiConsts.Groups.Administrators.id,(Long)data.getOldFieldData(TUserMembership.group_id))
					&&TFUtils.equals(SrvApiConsts.ReservedKeys.ADMIN.getKey(),data.getOldFieldData(FTUserMembership.f_member_id))
				)
				||
				(SrvApiConsts.Groups.Administrators.id==(Long)data.getFieldData(TUserMembership.group_id)
					&&TFUtils.equals(SrvApiConsts.ReservedKeys.ADMIN.getKey(),data.getFieldData(FTUserMembership.f_member_id))
				)
		)
			throw new EFiles.EAdministratorsGroupCanNotBeUsed();
		
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_FLUSH;
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByTypes(FTUserMembership.class);
	}

}
