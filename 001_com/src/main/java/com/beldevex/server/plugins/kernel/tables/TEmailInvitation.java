/*
 * Stores email invitations and runs them through their lifecycle. Each row records who invited
 * which email into which project, and the group, access level and manager level to grant. Each row
 * is keyed by a random UUID string. An invitation is inserted as created, marked sent by send,
 * which also deletes the inviter's older sent rows beyond a cap, and then activated by activate.
 * Activation finds or creates the invitee user and links that user to the project as the inviter.
 * Most calls read the current user ID from ICurrentUser, so they must run inside a user context.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ISmartTran;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TEmailInvitation extends TableDef{
	public final static FieldDef GUID = FieldDef.createStringField("guid", FieldDef.ColumnType.VARCHAR, 50, true, null);
	public final static FieldDef inviter_id = FieldDef.createScalarField("inviter_id", FieldDef.ColumnType.LONG, false, null);
	public final static FieldDef project_id = FieldDef.createScalarField("project_id", FieldDef.ColumnType.LONG, false, null);
	public final static FieldDef email = FieldDef.createStringField("email", FieldDef.ColumnType.VARCHAR, 50, true, null);
	public final static FieldDef ts_created = FieldDef.createScalarField("ts_created", FieldDef.ColumnType.LONG, true, null);
	public final static FieldDef status = FieldDef.createScalarField("status", FieldDef.ColumnType.INT, true, null);
	public final static FieldDef group_id = FieldDef.createScalarField("group_id", FieldDef.ColumnType.LONG, true, null);
	public final static FieldDef manager_level = FieldDef.createScalarField("manager_level", FieldDef.ColumnType.INT, true, null);
	public final static FieldDef access_level = FieldDef.createScalarField("access_level", FieldDef.ColumnType.INT, true, null);
	public final static FieldDef ts_sent = FieldDef.createScalarField("ts_sent", FieldDef.ColumnType.LONG, false, null);
	public final static String PK_NAME = "pk_guid"; 
	public final static String INVITER_STATUS = "idx_inviter_status"; 
	
	/**
	 * Stored rows hold these numbers, and every query filters on them, so renumbering would orphan
	 * existing rows.
	 */
	public static int STATUS_CREATED = 0;
	public static int STATUS_SENT = 1;
	public static int STATUS_ACTIVATED = 2;
	
	/**
	 * With rows counted newest first, send deletes the row at position 20 and every later one, so
	 * 19 older rows plus the one being sent remain.
	 */
	public static int MAX_IN_SENT = 20;
	
	/**
	 * activate reports each outcome as one of these codes instead of throwing, so callers must
	 * compare the returned int.
	 */
	public static int ACTIVATE_RESULT_USER_NOT_EXISTS = 0;
	public static int ACTIVATE_RESULT_OK = 1;
	public static int ACTIVATE_RESULT_SIGNUP_IS_NOT_ALLOWED = 2;
	public static int ACTIVATE_RESULT_GUID_NOT_EXISTS = 3;
	public static int ACTIVATE_RESULT_USER_EXISTS = 4;
	public static int ACTIVATE_RESULT_NO_PERMISSIONS = 5;
	public static int ACTIVATE_RESULT_USER_NAME_EXISTS = 6;


	public static class EInvitationGuidNotFound extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EInvitationGuidNotFound(String guid, int status) {
			super(MessageFormat.format("Invitation with GUID {0} ans status {1} not found", guid, status));
		}
	}

	public TEmailInvitation() {
		// Each field, then the primary key, then the index takes the next number from this
		// counter, 1 through 12, in the order added.
		int modno = 1;
		addField(modno++,GUID);
		addField(modno++,status);
		addField(modno++,ts_created);
		addField(modno++,ts_sent);
		addField(modno++,inviter_id);
		addField(modno++,project_id);
		addField(modno++,email);
		addField(modno++,group_id);
		addField(modno++,manager_level);
		addField(modno++,access_level);
		addPrimaryKey(modno++, PK_NAME, new String[]{GUID.getName()});
		// Covers the filter on inviter and status that getSentCount and send use.
		addIndex(modno++, INVITER_STATUS, new String[]{inviter_id.getName(), status.getName()}, false, true);
	}

	public static class TEmailInvitationBL extends BusinessLogic {
		
		/**
		 * Counts the current user's sent invitations by stepping through the whole result set; the
		 * selected columns and the ordering do not change the count.
		 */
		int getSentCount(){
			ResSet rs = select(new IName[]{status, GUID}, new IName[]{inviter_id, status}, 
					new Object[]{ICurrentUser.Helper.getCurrentUserID(), STATUS_SENT}, new IName[]{new ISmartTran.DescName(ts_created.getName())});
			int cnt = 0;
			while(rs.next()){
				cnt++;
			}
			return cnt;
		}
		
		/**
		 * Creates a row in the created state, owned by the current user, and returns its new GUID
		 * for later send and activate calls; ts_sent stays unset until send.
		 */
		public String insert(Long projectId, String email, Long groupId, int managerLevel, int accessLevel){
			String guid = UUID.randomUUID().toString();
			insert(new IName[]{GUID, ts_created, status, inviter_id, project_id, TEmailInvitation.email, group_id, manager_level, access_level}, 
					new Object[]{guid, System.currentTimeMillis(), STATUS_CREATED, ICurrentUser.Helper.getCurrentUserID(), 
					projectId, email, groupId, managerLevel, accessLevel});
			return guid;
		}
		/**
		 * Returns the result set before the first next call, which lets activate turn a missing
		 * row into a result code.
		 */
		protected ResSet queryByGuidStatus(String guid, int status, IName[] cols){
			return select(cols, new IName[]{GUID, TEmailInvitation.status}, new Object[] {guid, status});
		}
		/**
		 * Advances to the first matching row before returning, so the caller reads columns at
		 * once; throws EInvitationGuidNotFound when nothing matches.
		 */
		public ResSet getByGuidStatus(String guid, int status, IName[] cols){
			ResSet rs = queryByGuidStatus(guid, status, cols);
			if(!rs.next())
				throw new EInvitationGuidNotFound(guid, status);
			return rs;
		}
		public Class getTable() {
			return TEmailInvitation.class;
		}

		public void send(String guid) {
			List<String> toDeleteGuids = new ArrayList<String>();
			// Newest first by ts_created, so the rows past the cap are the oldest ones.
			ResSet rs = select(new IName[]{status, GUID}, new IName[]{inviter_id, TEmailInvitation.status}, 
					new Object[]{ICurrentUser.Helper.getCurrentUserID(), STATUS_SENT}, new IName[]{new ISmartTran.DescName(ts_created.getName())});
			int cnt = 0;
			while(rs.next()){
				cnt++;
				String rsGuid = (String)rs.getObject(GUID);
				// Skipping guid keeps a re-sent invitation from deleting itself; with 25 sent
				// rows, rows 20 through 25 are collected.
				if(cnt >= MAX_IN_SENT && !TFUtils.equals(guid, rsGuid))
						toDeleteGuids.add((String)rs.getObject(GUID));
			}
			update(new IName[]{status, ts_sent}, 
					new Object[] {TEmailInvitation.STATUS_SENT, System.currentTimeMillis()}, 
					new IName[]{GUID}, new Object[] {guid});
			// Deletes go through the server transaction taken from ApiStack, and only after the
			// read loop has consumed the result set.
			ISrvSmartTran tran = (ISrvSmartTran)ApiStack.getInterface(ISrvSmartTran.class);
			for(String toDelGuid : toDeleteGuids){
				tran.delete(TEmailInvitation.class, new IName[]{GUID}, new Object[] {toDelGuid});
			}
		}
		
		/**
		 * Looks up sid's direct rights on node nodeId for resource type rsId, across every file
		 * type, for access type at. Returns true only for an explicit ALLOWED; any other value
		 * counts as denied.
		 */
		boolean hasAccess(Long sid, Long nodeId, Long rsId, Consts.AccessType at){
			ITreeCache tc = (ITreeCache) ApiStack.getInterface(ITreeCache.class);
			ITreeCache.ITreeNode node = tc.getNode(nodeId);
			DirectAccessRightsFactory.Key key = new DirectAccessRightsFactory.Key(sid, rsId, SrvApiConsts.ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey(), at);
			IDirectAccessRights da = (IDirectAccessRights)node.getNodeItem(IDirectAccessRights.class, key).getInterface();
			return da.getAccess().equals(IDirectAccessRights.Access.ALLOWED);
		}


		@SuppressWarnings("unchecked")
		public int activate(String guid, String userName, String pwd) {
			IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			
			// Only invitations in the sent state qualify, so created or already activated ones
			// also yield GUID_NOT_EXISTS.
			ResSet rs = queryByGuidStatus(guid, STATUS_SENT, new IName[]{email, project_id, group_id, access_level, manager_level, inviter_id});
			if(!rs.next())
				return ACTIVATE_RESULT_GUID_NOT_EXISTS;
			
			// Columns are read by 1-based position, so this order must match the column array
			// above.
			int col = 1;
			String inviteeEmail = (String)rs.getObject(col++);
			Long projectId = (Long)rs.getObject(col++);
			Long groupId = (Long)rs.getObject(col++);
			int accessLevel = (Integer)rs.getObject(col++);
			int managerLevel = (Integer)rs.getObject(col++);
			Long inviterId = (Long)rs.getObject(col++);

			Long inviteeId = null;
			// The email lookup runs as the system user, and popUser in finally restores the caller
			// even if view throws.
			ICurrentUser.Helper.pushSystem();
			try{
				List<Long> inviteeIds = gen.view(null, FTUser.class.getName(), new String[]{TFile.id.getName()}, new String[]{TUser.email.getName()}, 
						new Object[]{inviteeEmail});
				if(inviteeIds.size() > 0)
					inviteeId = inviteeIds.get(0);
			}
			finally{
				ICurrentUser.Helper.popUser();
			}
			
			// With no user name and no user matching the email, a logged-in non-guest caller
			// becomes the invitee.
			if( null  == userName  && null == inviteeId &&  			// special case - invite existing user
					!TFUtils.equals(SrvApiConsts.ReservedKeys.GUEST.getKey(), ICurrentUser.Helper.getCurrentUserID())) // but not guest
				inviteeId = ICurrentUser.Helper.getCurrentUserID(); // activate for the logged-in user
			
			if(null == userName ){ // add project to user
				if(null == inviteeId)
					return ACTIVATE_RESULT_USER_NOT_EXISTS;
				// The inviter, not the invitee, must hold insert rights for user-to-project links
				// on the project.
				if(!hasAccess(inviterId, projectId, meta.getFiletypeId(FTUserToProject.class.getName()), Consts.AccessType.INSERT))
					return ACTIVATE_RESULT_NO_PERMISSIONS;
			}
			else{ // create user
				if(null != inviteeId)
					return ACTIVATE_RESULT_USER_EXISTS;
				IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
				if(!sp.isSignupAllowed())
					return ACTIVATE_RESULT_SIGNUP_IS_NOT_ALLOWED;
				if(!hasAccess(inviterId, projectId, meta.getFiletypeId(FTUserToProject.class.getName()), Consts.AccessType.INSERT))
					return ACTIVATE_RESULT_NO_PERMISSIONS;
				// A name already taken under the internal authenticator ends the call with
				// USER_NAME_EXISTS.
				ICurrentUser.Helper.pushSystem();
				try{
					List<Long> inviteeIds = gen.view(null, FTUser.class.getName(), new String[]{TFile.id.getName()}, new String[]{TUser.authenticator.getName(), TFileKey.key.getName()}, 
							new Object[]{SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey(), userName});
					if(inviteeIds.size() > 0)
						return ACTIVATE_RESULT_USER_NAME_EXISTS;
				}finally{
					ICurrentUser.Helper.popUser();
				}
				// Creates the user under root as the system user, with the invitation's email and
				// want_site_news set to 1.
				ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.SYSTEM.getKey(), SrvApiConsts.ReservedKeys.SYSTEM.getKey());
				try{
					inviteeId = gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class.getName(), 
							TFile.name, userName,									
							TFileKey.key, userName, 
							TUser.password, pwd,
							TUser.email, inviteeEmail,
							TUser.want_site_news, 1);
				}finally{
					ICurrentUser.Helper.popUser();
				}
			}
			
			// The marker and the inviter identity are pushed before createFile and popped in
			// reverse order in finally, so neither outlives the call if it throws.
			ApiStack.pushInterface(FTUserToProject.SkipEUserIsNotUnderYouManagement.class, new FTUserToProject.SkipEUserIsNotUnderYouManagement());
			ICurrentUser.Helper.pushUser(inviterId, inviterId);
			try{
				gen.createFile(projectId, FTUserToProject.class, 
						FTUserToProject.userId, inviteeId,
						FTUserToProject.groupId, groupId,
						FTUserToProject.accessLevel, accessLevel,
						FTUserToProject.managerLevel, managerLevel);
			} finally{
				ICurrentUser.Helper.popUser();
				ApiStack.popInterface(1);
			}
			// Runs only after the link is created, so a failure before this point leaves the
			// invitation in the sent state.
			update(new IName[]{status}, new Object[] {TEmailInvitation.STATUS_ACTIVATED}, 
					new IName[]{GUID}, new Object[] {guid});
			
			return ACTIVATE_RESULT_OK;
		}
		
	}
	
	@Deprecated
	public static class EToMuchNotActivated extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EToMuchNotActivated() {
			super("Too much non activated invitations");
		}
		
	}

}
