/*
 * Runs one upgrade step against the file API, whose interfaces come from ApiStack, as a fixed
 * sequence of schema and access changes. It deactivates a reserved group file and the secret-level
 * filetype after erasing one of its records. It adds access-level fields to the user-to-project
 * and team-member tables, language/country/variant fields to users, and a variant field to
 * registration requests, and it registers an actors-notification service file. It also swaps an
 * assignee grant on the file state field for owner grants on name and description, and adds
 * read-only created/modified columns to the user list.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot.FTRegistrationRequest;
import com.beldevex.server.plugins.kernel.files.FTSecretLevel;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.services.ActorsNotification;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Group;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Consts.GrantType;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileApi.IErase;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upgrade_000_06 extends DataPreparationProcedure {

	/**
	 * Passes its own fully qualified class name to the base procedure, so moving or renaming the
	 * class changes that string.
	 */
	public Upgrade_000_06() {
		super(Upgrade_000_06.class.getName());
	}

	
	
	@Override
	public void run() throws Exception {

		
		// The three interfaces are fetched once here and reused by every step below.
		IFileApi.IGeneral api = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
		
		DPPHelper.deactivateFile(api, ReservedKeys.GRP_MIB.getKey());
		
		IErase er = ApiStack.getInterface(IFileApi.IErase.class);

		// Helper.getFileId takes the parent key, the filetype class and then alternating
		// field/value pairs; here it matches the ADMIN user with level 400 under SYSTEM_DATA. The
		// record is erased before its filetype is deactivated on the next step.
		er.eraseFile(Helper.getFileId(api, ReservedKeys.SYSTEM_DATA.getKey(), 
				FTSecretLevel.class, 
				FTSecretLevel.userId, ReservedKeys.ADMIN.getKey(),
				FTSecretLevel.userSecretLevel, 400));
		
		DPPHelper.deactivateFile(api, meta.getFiletype(FTSecretLevel.class).getId());
		
		IFiletype ft;
		IFiletype.ITable tab;
		FTF_SMALLINT field = FTUserToProject.f_access_level;
		// The assignments inside the argument also set ft and tab, and the unload below relies on
		// ft. ProjectManagers is passed in both group positions.
		PrepareRoot.addField(
			(tab = (ft = meta.getFiletype(FTUserToProject.class)).getTables().get(FTUserToProject.TUserToProject.class.getName())).getId(), 
			field, 
			ReservedKeys.ROOT.getKey(),
			Groups.ProjectManagers,
			Groups.ProjectManagers
		);
		// Unloading and then fetching the filetype again means the field lookups below go through
		// a freshly loaded instance, not the one obtained before the field was added.
		PrepareRoot.unloadFiletype(ft.getId());
		
		ft = meta.getFiletype(FTUserToProject.class);
		// Six grants follow, all under ROOT: READ and UPDATE to ProjectManagers on each of userId,
		// groupId and managerLevel. Each call takes the parent key, a field id as resource, the
		// access type, the principal and the grant.
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.userId.getName()).getId(),
				AccessType.UPDATE, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.userId.getName()).getId(),
				AccessType.READ, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.groupId.getName()).getId(),
				AccessType.UPDATE, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.groupId.getName()).getId(),
				AccessType.READ, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.managerLevel.getName()).getId(),
				AccessType.UPDATE, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				ft.getField(FTUserToProject.managerLevel.getName()).getId(),
				AccessType.READ, 
				Groups.ProjectManagers.id,
				GrantType.ALLOW);
		// Added after the grants, using the id of the re-fetched filetype.
		PrepareRoot.addTrigger(ft.getId(), new FTUserToProject.AccessLevelFieldTrigger());
		
		ft = meta.getFiletype(ContextTeamMembers.class);
		FTF_INT teamField = ContextTeamMembers.f_access_level;
		// TeamMembers goes in the first group position and null in the second, unlike the
		// ProjectManagers pair above.
		PrepareRoot.addField(
				(tab=ft.getTables().get(ContextTeamMembers.Table.class.getName())).getId(), 
				teamField, 
				ReservedKeys.ROOT.getKey(),
				Groups.TeamMembers,
				null
			);
		
		IFiletype userType = meta.getFiletype(FTUser.class);
		IFiletype.ITable userTable = userType.getTables().get(TUser.class.getName());
		// The Group's id is FTUser's owner field id, not a group id, so the three user fields
		// below get a field id in both group positions.
		Group gid = new Group(userType.getField(TFile.owner.getName()).getId(),null);
		
		DPPHelper.addField(userTable.getId(), TUser.language, ReservedKeys.ROOT.getKey(), gid,gid);
		DPPHelper.addField(userTable.getId(), TUser.country, ReservedKeys.ROOT.getKey(), gid,gid);
		DPPHelper.addField(userTable.getId(), TUser.variant, ReservedKeys.ROOT.getKey(), gid,gid);
		
		IFiletype registration = meta.getFiletype(FTRegistrationRequest.class);
		IFiletype.ITable regTable = registration.getTables().get(FTRegistrationRequest.TRegistrationRequest.class.getName());
		
		// Here the first group position is null and the second is Everyone.
		PrepareRoot.addField(regTable.getId(), FTRegistrationRequest.f_loc_variant, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
		
		// After the parent key and class come field/value pairs: the name, a fixed reserved id,
		// and a key equal to ActorsNotification's class name. Renaming that class changes the
		// stored key.
		api.createFile(ReservedKeys.SRV_ROOT_SERVICE.getKey(), FTService.class, TFile.name, "Actors Notification", TFile.id, ReservedKeys.SRV_ACTORS_NOTIFICATION.getKey(), TFileKey.key, ActorsNotification.class.getName());
		
		// Finds the ROOT grant whose resource is FTFile's state field, whose principal is the
		// workflow assignee_id field and whose access is UPDATE. Access type is matched by
		// ordinal, so reordering AccessType constants changes which row is found.
		long fId = Helper.getFileId(api, ReservedKeys.ROOT.getKey(), 
				FTIACL.class, 
				TIACL.resource_id,Helper.getFieldId(FTFile.class, TFile.state.getName()),
				TIACL.principal_id, Helper.getFieldId(FTFile.class, com.beldevex.server.plugins.kernel.tables.TFileWorkflow.assignee_id.getName()),
				TIACL.access_type, AccessType.UPDATE.ordinal());
		er.eraseFile(fId);
		
		// FTFile's owner field id is the principal for the UPDATE grants on name and descr.
		Long fieldId = Helper.getFieldId(FTFile.class, TFile.owner.getName());
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				Helper.getFieldId(FTFile.class, TFile.name.getName()),
				AccessType.UPDATE, 
				fieldId,
				GrantType.ALLOW);
		
		Helper.createIACL(ReservedKeys.ROOT.getKey(), 
				Helper.getFieldId(FTFile.class, TFile.descr.getName()),
				AccessType.UPDATE, 
				fieldId,
				GrantType.ALLOW);
		
		
		IFiletype userListType = meta.getFiletype(UserList.class);
		tab=userListType.getTables().get(UserList.Table.class.getName());
		
		// Each column is a write-denied Simple field added to the UserList table, with Everyone in
		// the first group position and null in the second.
		Filetype.Field.Simple fieldSimple = new Filetype.Field.Simple();
		fieldSimple.setName(TFile.created.getName());
		fieldSimple.setFieldDef(TFile.created);
		fieldSimple.setIsWriteDenied(true);
		PrepareRoot.addField(tab.getId(), fieldSimple, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
		
		// A new instance is built for modified rather than reusing the one already passed for
		// created.
		fieldSimple = new Filetype.Field.Simple();
		fieldSimple.setName(TFile.modified.getName());
		fieldSimple.setFieldDef(TFile.modified);
		fieldSimple.setIsWriteDenied(true);
		PrepareRoot.addField(tab.getId(), fieldSimple, ReservedKeys.ROOT.getKey(), Groups.Everyone, null);
	}

}
