/*
 * Defines the filetype that connects a user to a project through a group, with manager-level and
 * access-level columns. The constructor registers four columns with per-column rights, the row ACL
 * and three triggers. AccessLevelFieldTrigger limits access levels to the editor's own level.
 * AfterUpdateTrigger keeps one row per user per project and bars the administrators group.
 * TrgCheckUserId is a separate pre-flush trigger that only lets non-admin users connect their own
 * team members. getUserMembership adds the ConnectedUsers group for anyone who has a membership.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.files.inner.FTMembership;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.Utils;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

public class FTUserToProject extends FTMembership {
	/**
	 * Named values for the manager_level column, in rising order.
	 */
	public static int MANAGER_LEVEL_NONE = 0;
	public static int MANAGER_LEVEL_DEFAULT = 100;
	public static int MANAGER_LEVEL_HIGHEST = 1000;
	
	public static class TUserToProject extends TableDef{}
	
	public final static FTF_FILETYPEREF f_user_id = new FTF_FILETYPEREF("user_id", 
			FTUser.class.getName());

	public final static FTF_FILETYPEREF f_group_id = new FTF_FILETYPEREF("group_id", 
			FTGroup.class.getName());
	
	public final static FTF_SMALLINT f_manager_level = new FTF_SMALLINT("manager_level");
	
	public final static FTF_SMALLINT f_access_level = new FTF_SMALLINT("access_level");
	
	/**
	 * Public aliases of the field definitions; userId also names the column for
	 * PersonalSectionRestriction.
	 */
	public static IName userId = f_user_id;
	public static IName accessLevel = f_access_level;
	
	static public IName groupId = f_group_id;
	public static IName managerLevel = f_manager_level;
	
	static {
		// Every row must name both a user and a group.
		f_user_id.setMustHaveValue(true);
		f_group_id.setMustHaveValue(true);
	}
	
	
	/**
	 * The message carries the rejected user id.
	 */
	public static class EUserIsNotUnderYouManagement extends RuntimeException{
		public EUserIsNotUnderYouManagement(Long uId) {
			super(MessageFormat.format("User with id={0} is not under your management", uId));
		}
	}
	
	/**
	 * Marker type: while an instance is available on the ApiStack, TrgCheckUserId skips its team
	 * check.
	 */
	static public class SkipEUserIsNotUnderYouManagement{}
	/**
	 * Pre-flush trigger for this filetype that checks a newly set user_id against the current
	 * user's team.
	 */
	public static class TrgCheckUserId implements IFileTriggers.IFileTrigger{

		@Override
		public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
			// It returns early when user_id did not change, when the new value is null, or when
			// the skip marker is present.
			if(!data.getChangedFields().contains(f_user_id.getName()))
				return;
			Long askedUserId=(Long) data.getFieldData(f_user_id);
			if(null==askedUserId)
				return;
			if(null!=ApiStack.queryInterface(SkipEUserIsNotUnderYouManagement.class)){
				return;
			}
			// The system user and administrators may connect anyone.
			Long uId = ICurrentUser.Helper.getCurrentUserID();
			if(SrvApiAlgs.isCurrentUserSystemOrAdmins(uId))
				return;//system has been called code(autoaction)
			// the asked user must be one of the current user's team members
			CollectionViewRequest cvr = new CollectionViewRequest();
			// The view targets ContextTeamMembers with the current user as parent and passes
			// MODE_MY_TEAM_MEMBERS as the second argument.
			cvr.setTargetClass(ContextTeamMembers.class);
			cvr.setParentId(uId);
			cvr.addColumn(ContextTeamMembers.f_user_id);
			cvr.addColumn(ContextTeamMembers.f_user_name);
			cvr.getArgs().add(null);
			cvr.getArgs().add(ContextTeamMembers.MODE_MY_TEAM_MEMBERS);
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			LongListResponse llr = gen.view(cvr);
			// Example: if user 7's team view returns 3 and 5, asking for user 9 throws.
			if(!llr.values().contains(askedUserId))
				throw new EUserIsNotUnderYouManagement(askedUserId);
		}

		@Override
		public IFileTriggers.Loc getLoc() {
			return IFileTriggers.Loc.PRE_FLUSH;
		}

		@Override
		public IFileTriggers.IFTFilter getFilter() {
			return new IFileTriggers.FTFilterByTypes(FTUserToProject.class);
		}}
	
	/**
	 * Group and user column names form the two sides of the membership, under the SYSTEM_DATA key,
	 * with no reserved filetype key.
	 */
	public FTUserToProject() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTUserToProject.class
				, f_group_id.getName(), f_user_id.getName()
				, 114688L
				, null);
		// For each column, managers may update and read, and everyone may read.
		addColumn(TUserToProject.class, f_user_id).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE).
			addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ).
			addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
			.end();

		addColumn(TUserToProject.class, f_group_id).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE).
			addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ).
			addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
			.end();
		
		addColumn(TUserToProject.class, f_manager_level).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE).
			addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ).
			addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
			.end();
		
		addColumn(TUserToProject.class, f_access_level).
			addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ).
			addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE).
			addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
			.end();
		
		// Managers get the full set of row rights, and GRP_CONNECTED_USERS may read rows.
		acl()
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
		.addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
		.addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
		.addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_CONNECTED_USERS.getKey()), Consts.AccessType.READ)
		.end();
		
		addTrigger(new AccessLevelFieldTrigger());
		
		addTrigger(new AfterUpdateTrigger());

		// The personal-section restriction is keyed on the user_id column.
		addTrigger(new FTFile.PersonalSectionRestriction(new String[]{userId.getName()}));
	
		
		addFlags(1048576L);
	}
	
	
	/**
	 * Runs after each insert or update of this filetype.
	 */
	public static class AfterUpdateTrigger extends FileRowTrigger{
		
		public AfterUpdateTrigger() {
			super(FTUserToProject.class, EnumSet.of(IFiletype.RowTriggerEventType.AFTER_INSERT, IFiletype.RowTriggerEventType.AFTER_UPDATE));
		}
		
		@Override
		public void execute(IFileData data, IFiletype.RowTriggerEventType ev) {
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			//check A project can not use different person for different things.
			// i.e. user can have only one role in a project;
			{
				// It counts rows under the same project with the same user_id. The trigger runs
				// after the write, so the current row is already included and a count above 1
				// means a second row. Example: user 5 is already connected, so inserting another
				// row for 5 returns 2 ids and throws.
				CollectionViewRequest req = new CollectionViewRequest();
				req.setParentId(data.getNotNullParentId());
				req.setTarget(data.getFiletype().getName());
				req.getColumns().add(TBase.id.getName());
				req.getWhere().put(f_user_id.getName(),(Long) data.getFieldData(f_user_id.getName()));
				
				int nRows = gen.view(req).values().size();
				if(nRows>1)
					throw new EFiles.EUserAlreadyConnectedToProject(); 
			}

			//Administrators can not be included to any project
			{
				// The group value is unboxed to long and compared with the Administrators group
				// id.
				long grId = (Long) data.getFieldData(f_group_id);
				if(SrvApiConsts.Groups.Administrators.id==grId)
					throw new EFiles.EAdministratorsGroupCanNotBeUsed();
			}
		}
	}
	
	
	/**
	 * Field trigger on access_level: an editor may not go beyond their own access level in the
	 * parent node.
	 */
	public static class AccessLevelFieldTrigger extends FileFieldTrigger{

		
		
		public AccessLevelFieldTrigger() {
			super(FTUserToProject.class, f_access_level);
		}

		@Override
		public void execute(IFileData data, IField f) {
			// The SYSTEM user bypasses the level checks.
			long uid = SrvApiAlgs.getICurrentUser().getCurrentUserID();
			if(SrvApiConsts.ReservedKeys.SYSTEM.getKey()==uid)
				return;
			// The editor's level is read from the IActualUserAccessLevel item of the parent node
			// in the tree cache.
			int userSL = ((IActualUserAccessLevel) SrvApiAlgs.getITreeCache().getNode(data.getNotNullParentId())
						.getNodeItem(IActualUserAccessLevel.class, 0).getInterface()).getValue(uid);
			
			// Each check is skipped when its value is null. Example with an editor level of 50:
			// setting 70 throws EYouCanNotSetUserSecretLevel, while setting 30 on a row that was
			// 80 throws EUserBHasHigherSecretLevel.
			Integer sl = (Integer) data.getFieldData(f);
			if(null!=sl && userSL<sl)
				throw new EFiles.EYouCanNotSetUserSecretLevel();
		
			sl = Utils.asInteger(data.getOldFieldData(f));
			if(null!=sl && userSL<sl)
				throw new EFiles.EUserBHasHigherSecretLevel();
			
			
		}

		@Override
		public String getFieldName() {
			return f_access_level.getName();
		}
		
	}
	
	
	/**
	 * The set returned by the parent class is mutated in place. A user with at least one group
	 * here also counts as a member of ConnectedUsers; an empty set stays empty.
	 */
	@Override
	public Set<Long> getUserMembership(long parentId, long userId) {
		Set<Long> res = super.getUserMembership(parentId, userId);
		if(!res.isEmpty())
			res.add(SrvApiConsts.Groups.ConnectedUsers.id);
		return res;
	}
	
}
