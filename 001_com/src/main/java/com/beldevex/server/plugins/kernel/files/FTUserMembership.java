/*
 * Defines the filetype that links a group to a member user. Both references are required, managers
 * get update and row-level rights, and a field trigger guards the administrators group. The
 * constructor builds the columns, the ACL and the trigger; the trigger sends each group_id change
 * through checkAdminGroupField. That method is public static and takes allowAdmin, so passing
 * false forbids the administrators group outright.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.files.inner.FTMembership;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

public class FTUserMembership extends FTMembership {

	/**
	 * Bound to f_group_id of this filetype; on each execution it calls checkAdminGroupField with
	 * allowAdmin true.
	 */
	public static class AdministratorsGroupRestrictor extends FileFieldTrigger{
		public AdministratorsGroupRestrictor() {
			super(FTUserMembership.class, f_group_id);
		}
		
		@Override
		public void execute(IFileData data, IField field) {
			checkAdminGroupField(data, field, true);			
		}

		@Override
		public String getFieldName() {
			return TUserMembership.group_id.getName();
		}
		
	}
	
	/**
	 * The check fires when the new value of field equals the Administrators group id, or when an
	 * existing row's old group_id already does. The old value is always read from
	 * TUserMembership.group_id, whatever field is passed. So moving a row from Administrators to
	 * another group is checked too. When it fires, allowAdmin false always throws; otherwise only
	 * the SYSTEM or ADMIN reserved user may proceed.
	 */
	public static void checkAdminGroupField(IFileData data, IName field, boolean allowAdmin) {
		if(TFUtils.equals(SrvApiConsts.Groups.Administrators.id,data.getFieldData(field))||
			(!data.isNew())&&TFUtils.equals(data.getOldFieldData(TUserMembership.group_id)
				,SrvApiConsts.Groups.Administrators.id)
		){//set admin group
			long uth = SrvApiAlgs.getICurrentUser().getCurrentUserID();
			if(!allowAdmin)
				throw new EFiles.EAdministratorsGroupCanNotBeUsed();
			if(SrvApiConsts.ReservedKeys.SYSTEM.getKey()!=uth&&
					SrvApiConsts.ReservedKeys.ADMIN.getKey()!=uth)
				throw new EFiles.EAdministratorsGroupCanNotBeUsed();
		}
	}

	/**
	 * Group and member references; the static block below marks both as required.
	 */
	public final static FTF_FILETYPEREF f_group_id = new FTF_FILETYPEREF("group_id", FTGroup.class.getName());
	public final static FTF_FILETYPEREF f_member_id = new FTF_FILETYPEREF("member_id", 
			FTUser.class.getName());
		
	static {
		f_group_id.setMustHaveValue(true);
		f_member_id.setMustHaveValue(true);
	}
	
	/**
	 * The group_id and member_id column names are passed as the two sides of the membership, under
	 * the GROUND key and the FILETYPE_USER_MEMBERSHIP filetype key.
	 */
	public FTUserMembership() {
		super(SrvApiConsts.ReservedKeys.GROUND.getKey(), FTUserMembership.class, 
				TUserMembership.group_id.getName(), TUserMembership.member_id.getName()
				, 114688L  
				, SrvApiConsts.ReservedKeys.FILETYPE_USER_MEMBERSHIP.getKey()  );
		
		// GRP_MANAGER may update each reference column.
		addColumn(TUserMembership.class, f_group_id).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
			.end();
		addColumn(TUserMembership.class, f_member_id).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
			.end();

		
		// Row rights for GRP_MANAGER: insert, update, REDO_TREE, SET_ND, SET_ORDNO and read.
		acl()
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
		.addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
		.addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ)
			
		.end();
		
		addTrigger(new AdministratorsGroupRestrictor());
	}

}
