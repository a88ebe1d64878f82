/*
 * Defines the group-membership filetype, whose records link a group to a member through two
 * mandatory filetype references, both typed against the group filetype. Everyone may read both
 * columns, and only the manager key may update them. At record level, READ, INSERT, UPDATE,
 * REDO_TREE, SET_ND and SET_ORDNO go to the manager key alone. AdminGroupRestrictor is a field
 * trigger on group_id that hands each value to FTUserMembership.checkAdminGroupField.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public class FTGroupMembership extends DBOFiletype {
	
	public static final FTF_FILETYPEREF f_group_id = new FTF_FILETYPEREF("group_id",FTGroup.class.getName());
	/**
	 * Typed against FTGroup just like group_id, so the member is also referenced as a group
	 * record.
	 */
	public static final FTF_FILETYPEREF f_member_id = new FTF_FILETYPEREF("member_id",FTGroup.class.getName());
	
	static {
		// Marks both references as mandatory once, at class load, before any instance of this
		// filetype is built.
		f_group_id.setMustHaveValue(true);
		f_member_id.setMustHaveValue(true);
	}
	
	/**
	 * Bound to FTGroupMembership and f_group_id. execute delegates to
	 * FTUserMembership.checkAdminGroupField with false as its last argument, and getFieldName
	 * returns the same field's name so the two stay in step.
	 */
	public static class AdminGroupRestrictor extends FileFieldTrigger
	{
		
		public AdminGroupRestrictor() {
			super(FTGroupMembership.class, FTGroupMembership.f_group_id);
		}
		@Override
		public void execute(IFileData data, IField field)
		{
			FTUserMembership.checkAdminGroupField(data, field,false);
		}
		@Override
		public String getFieldName()
		{
			return FTGroupMembership.f_group_id.getName();
		}
		
	}
	

	
    public FTGroupMembership() {
        super(SrvApiConsts.ReservedKeys.GROUND.getKey(), FTGroupMembership.class, null, null, 0x4000L, Long.valueOf(SrvApiConsts.ReservedKeys.FILETYPE_GROUP_MEMBERSHIP.getKey()));
        
        addColumn(TGroupMembership.class, f_group_id)
        .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_EVERYONE), Consts.AccessType.READ)
        .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.UPDATE)
        .end();
        
        addColumn(TGroupMembership.class, f_member_id)
        .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_EVERYONE), Consts.AccessType.READ)
        .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.UPDATE)
        .end();

        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.READ)
             .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.INSERT)
             .addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.UPDATE)
             .addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.REDO_TREE)
             .addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.SET_ND)
             .addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.KEY_MANAGER), Consts.AccessType.SET_ORDNO)
             .end();
    }
    

}
