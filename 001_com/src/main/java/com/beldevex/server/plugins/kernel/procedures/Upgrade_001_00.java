/*
 * Applies several upgrade steps to the kernel file schema and access data through IMeta and
 * IGeneral. It adds a secret-level check trigger to files, a signature field to users and a
 * user-to-project reference to team members. It then deactivates the public-folder filetype, its
 * READ grant, the PublicFolderReaders group and that group's membership in GenericFieldReaders.
 * Finally it creates the MyProjects custom data source for Users and adds a read-only project
 * reference to file sections. Only the public-folder steps share state, through ftId and fId.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTPublicFolder;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

public class Upgrade_001_00 extends DataPreparationProcedure {

	public Upgrade_001_00() {
		super(Upgrade_001_00.class.getName());
	}

	@Override
	public void run() throws Exception {
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		// Registers the checker as a trigger on the FTFile filetype.
		PrepareRoot.addTrigger(meta.getFiletype(FTFile.class).getId(), new FTFile.SecretLevelChecker());
		IFiletype userType = Helper.getFiletype(FTUser.class);
		IFiletype.ITable userTable = userType.getTables().get(TUser.class.getName());
		// The owner field id of FTFile serves as the group id, passed in both group positions for
		// the signature field.
		SrvApiConsts.Group gid = new SrvApiConsts.Group(Helper.getFieldId(FTFile.class, TFile.owner.getName()), null);
		DPPHelper.addField(userTable.getId(), TUser.signature, SrvApiConsts.ReservedKeys.ROOT.getKey(), gid, gid);
		IFiletype ft = meta.getFiletype(ContextTeamMembers.class);
		PrepareRoot.addField(
				ft.getTables().get(ContextTeamMembers.Table.class.getName()).getId(), 
				ContextTeamMembers.f_user_to_project_id, 
				SrvApiConsts.ReservedKeys.ROOT.getKey(),
				SrvApiConsts.Groups.TeamMembers,
				null
			);
		// ftId is deactivated and then reused as the resource id to find that filetype's READ
		// grant.
		long ftId = meta.getFiletype(FTPublicFolder.class).getId();
		DPPHelper.deactivateFile(gen,ftId);
		// Field/value pairs as for other getFileId calls; access type is matched by its ordinal.
		long fId = Helper.getFileId(gen, SrvApiConsts.ReservedKeys.ROOT.getKey(), 
				FTIACL.class, 
				TIACL.resource_id, ftId,
				TIACL.access_type, Consts.AccessType.READ.ordinal(),
				TIACL.principal_id, SrvApiConsts.Groups.PublicFolderReaders.id);
		DPPHelper.deactivateFile(gen,fId);
		// The group is deactivated directly by its reserved id, with no lookup.
		DPPHelper.deactivateFile(gen,SrvApiConsts.Groups.PublicFolderReaders.id);
		// fId is reused for the SYSTEM_DATA membership row that makes PublicFolderReaders a member
		// of GenericFieldReaders.
		fId = Helper.getFileId(gen, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), 
				FTGroupMembership.class, 
				TGroupMembership.group_id, SrvApiConsts.Groups.GenericFieldReaders.id,
				TGroupMembership.member_id, SrvApiConsts.Groups.PublicFolderReaders.id);
		DPPHelper.deactivateFile(gen,fId);
		
		// Users is passed in both group positions, with an empty FieldDef array and eight fields.
		DPPHelper.createCustomDS(MyProjects.class, SrvApiConsts.Groups.Users, MyProjects.Table.class, SrvApiConsts.Groups.Users, new TableDef.FieldDef[0],
				new IField[]{
				MyProjects.f_project_id,
				MyProjects.f_user_to_project_id,
				MyProjects.f_group_id,
				MyProjects.f_project_file_type_id,
				MyProjects.f_status,
				MyProjects.f_project_name,
				MyProjects.f_group_name,
				MyProjects.f_parent_project_id
				});
		
		IFiletype fs = meta.getFiletype(FileSection.class);
		IFiletype.ITable fsTab = fs.getTables().get(FileSection.Table.class.getName());
		// Only the name and the write-denied flag are set on this reference field. It is added
		// with Everyone in the first group position and null in the second.
		Filetype.Field.FileTypeRef ftRefProjectId = new Filetype.Field.FileTypeRef();
		ftRefProjectId.setName(FileSection.f_project_id.getName());
		ftRefProjectId.setIsWriteDenied(true);
		PrepareRoot.addField(fsTab.getId(), ftRefProjectId, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
	}
}
