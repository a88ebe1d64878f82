/*
 * Declares the field set, table layout, access rules and triggers of the base file filetype, along
 * with helpers for task state. The static field descriptors are created and flagged when the class
 * loads. The constructor then binds each one to a table class (TFile, TFileWorkflow,
 * TFileDefaults, TFileKey, TFilePeriod, TFileData, TFileWorkflowDefaults) with READ or UPDATE
 * grants, drops several workflow columns, and attaches triggers and one command. The State and
 * ActorState enums convert between short database values and constants, and the helper classes use
 * them to order statuses and to place a task in a user's inbox or outbox. The nested triggers fill
 * defaults and timestamps before flush, copy estimates, and check secret level, personal-section
 * references and update access on referenced files, while queryDuplicate looks up another record
 * holding the same value.
 */
package com.beldevex.server.plugins.kernel.files;

import com.evtanix.recurring.TFilePeriod;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.ac.ActualFileSecretLevelFactory;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.FileModification.DirectAccessChecker;
import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.dbo.ExDBOAFiletypes;
import com.beldevex.server.plugins.kernel.filesystem.dbo.IFileCommand;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_IDS;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileKey.UniqueNameTrigger;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflowDefaults;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Err.ENoFieldSetPermission;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles.ERefToUSerFromPersonalSection;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FTFile extends DBOFiletype {
	
	/**
	 * Identity and audit columns of TFile. The static block marks each of these seven fields
	 * write-denied and required, so clients can read them but never set them.
	 */
	public final static FTF_LONG f_id = new FTF_LONG("id");
	public final static FTF_LONG f_parent_id = new FTF_LONG("parent_id");
	public final static FTF_SYSTEMDATETIME f_created = new FTF_SYSTEMDATETIME("created");
	public final static FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF("creator", FTUser.class.getName());
	public final static FTF_SYSTEMDATETIME f_modified = new FTF_SYSTEMDATETIME("modified");
	public final static FTF_FILETYPEREF f_modifier = new FTF_FILETYPEREF("modifier", FTUser.class.getName());
	public final static FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF("owner", FTUser.class.getName());
	/**
	 * name and descr share the SET_ND filetype-level access equivalent, while ordno maps to
	 * SET_ORDNO. The constructor also lets the owner update name and descr.
	 */
	public final static FTF_NVARCHAR f_name = (FTF_NVARCHAR) new FTF_NVARCHAR("name", 255).setFiletypeSetAccessEquivalent(AccessType.SET_ND);
	public final static FTF_CLOBWIKI f_descr = (FTF_CLOBWIKI) new FTF_CLOBWIKI("descr").setFiletypeSetAccessEquivalent(AccessType.SET_ND);
	/**
	 * The static block sets the same 10000 as the default, so a new file without an ordno gets
	 * 10000.
	 */
	public final static FTF_INT f_ordno = (FTF_INT) new FTF_INT("ordno", 10000).setFiletypeSetAccessEquivalent(AccessType.SET_ORDNO);
	public final static FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
	/**
	 * The default -1 is the database value of State.NOT_STARTED. secret_level below defaults to 0,
	 * which equals SECRET_LEVEL_UNCLASSIFIED.
	 */
	public final static FTF_SMALLINT f_status = new FTF_SMALLINT("status", -1);
	public final static FTF_SMALLINT f_secret_level = new FTF_SMALLINT("secret_level", 0);
	/**
	 * f_tags is held through the raw FTF_SIMPLE type, hence the rawtypes suppression; the column
	 * holds ids of FTTag records.
	 */
	@SuppressWarnings("rawtypes")
	public static final FTF_SIMPLE f_tags = new FTF_IDS("tags", FTTag.class);

	
	/**
	 * Both key columns live in TFileKey. key_upper is made read- and write-denied below and gets
	 * no access items in the constructor.
	 */
	public final static FTF_NVARCHAR f_fkey = new FTF_NVARCHAR("fkey", 255);
	public final static FTF_NVARCHAR f_key_upper = new FTF_NVARCHAR("key_upper", 255);

	/**
	 * The static block hides the workflow blob from clients in both directions.
	 */
	public final static FTF_INTERNALBLOB f_workflow = new FTF_INTERNALBLOB("workflow");
	public final static FTF_SYSTEMDATETIME f_due_datetime = new FTF_SYSTEMDATETIME("due_datetime");
	public final static FTF_SYSTEMDATETIME f_start_datetime = new FTF_SYSTEMDATETIME("start_datetime");
	
	/**
	 * assignee_id and follow_up_id are the two fields that PersonalSectionRestriction watches and
	 * that MyTasksHelper reads.
	 */
	public final static FTF_FILETYPEREF f_assignee_id = new FTF_FILETYPEREF("assignee_id", FTUser.class.getName());
	
	public final static FTF_FILETYPEREF f_result_id = new FTF_FILETYPEREF("result_id", FTIssueResult.class.getName());
	public final static FTF_FILETYPEREF f_follow_up_id = new FTF_FILETYPEREF("follow_up_id", FTUser.class.getName());
	public final static FTF_FILETYPEREF f_issue_subtype_id = new FTF_FILETYPEREF("issue_subtype_id", FTIssueSubtype.class.getName());
	public final static FTF_SMALLINT f_severity = new FTF_SMALLINT("severity");
	public final static FTF_INTERNALBLOB f_data = new FTF_INTERNALBLOB("data");
	public final static FTF_SYSTEMDATETIME f_close_datetime = new FTF_SYSTEMDATETIME("close_datetime");
	public final static FTF_SMALLINT f_actor_state = new FTF_SMALLINT("actor_state");
	
	/**
	 * The constructor registers this field on both TFileWorkflow and TFileWorkflowDefaults; the
	 * TFileWorkflow copy is later named in a dropColumn call.
	 */
	public final static FTF_FILETYPEREF f_default_issue_subtype_id = new FTF_FILETYPEREF("default_issue_subtype_id", FTIssueSubtype.class.getName());
	
	public final static FTF_FILETYPEREF f_milestone_id = new FTF_FILETYPEREF("milestone_id", FTMilestone.class.getName());
	public final static FTF_SMALLINT f_default_view = new FTF_SMALLINT("default_view");
	/**
	 * A supertask is another record of this same filetype.
	 */
	public final static FTF_FILETYPEREF f_supertask_id = new FTF_FILETYPEREF("supertask_id", FTFile.class.getName());
	public final static FTF_SMALLINT f_skip_approval = new FTF_SMALLINT("skip_approval");
	public final static FTF_INT f_importance = new FTF_INT("importance");
	public final static FTF_INT f_est = new FTF_INT("est");
	public final static FTF_INT f_est_org = new FTF_INT("est_org");
	/**
	 * spent gets only a READ grant for project readers, so no group is given update on it.
	 */
	public final static FTF_INT f_spent  = new FTF_INT("spent");

	public final static FTF_NVARCHAR f_default_view_name = new FTF_NVARCHAR("default_view_name", 255);
	public final static FTF_SMALLINT f_show_dashboard = new FTF_SMALLINT("show_dashboard");
	public final static FTF_INT f_always_notify = new FTF_INT("always_notify");
	
	/**
	 * Workflow id references. Project readers read them, workflow managers update wf_id and
	 * wf_status_id, and wf_status_datetime gets no update grant.
	 */
	public final static FTF_NAMEDDBIDREF f_wf_id = new FTF_NAMEDDBIDREF("wf_id");
	public final static FTF_NAMEDDBIDREF f_wf_status_id = new FTF_NAMEDDBIDREF("wf_status_id");
	public final static FTF_SYSTEMDATETIME f_wf_status_datetime = new FTF_SYSTEMDATETIME("wf_status_datetime");
	public final static FTF_NAMEDDBIDREF f_default_wf_id = new FTF_NAMEDDBIDREF("default_wf_id");
	public final static FTF_SMALLINT f_default_wf_state = new FTF_SMALLINT("default_wf_state");
	
	
	/**
	 * Recurrence settings stored in TFilePeriod; workflow managers may update them.
	 */
	public final static FTF_INT f_period = new FTF_INT("period");
	public final static FTF_NVARCHAR f_period_timezone = new FTF_NVARCHAR("period_timezone", 64);
	public final static FTF_INT f_period_enabled = new FTF_INT("period_enabled");
	/**
	 * A plain long, not a filetype reference; the constructor lets everyone update it.
	 */
	public final static FTF_LONG f_redirect_id = new FTF_LONG("redirect_id");

	/**
	 * These reference fields pass the class object to the constructor rather than its name.
	 */
	public final static FTF_FILETYPEREF f_default_assignee_id = new FTF_FILETYPEREF("default_assignee_id", FTUser.class);
	public final static FTF_FILETYPEREF f_default_responsible_id = new FTF_FILETYPEREF("default_responsible_id", FTUser.class);
	public final static FTF_CLOBWIKI f_default_descr = new FTF_CLOBWIKI("default_descr");
	public final static FTF_FILETYPEREF f_default_ref = new FTF_FILETYPEREF("default_ref", FTFile.class);
	public final static FTF_INT f_default_cur_user_assignment = new FTF_INT("default_cur_user_assignment");
	public final static FTF_NAMEDDBIDREF f_default_subtask_wf_id = new FTF_NAMEDDBIDREF("default_subtask_wf_id");
	
	
	static {
		
		
		// Runs once at class load, before any FTFile is constructed, so the constructor already
		// sees these flags when it adds the columns.
		f_id.setIsWriteDenied(true);
		f_id.setMustHaveValue(true);
		f_parent_id.setIsWriteDenied(true);
		f_parent_id.setMustHaveValue(true);
		f_created.setIsWriteDenied(true);
		f_created.setMustHaveValue(true);
		f_creator.setIsWriteDenied(true);
		f_creator.setMustHaveValue(true);
		f_modified.setIsWriteDenied(true);
		f_modified.setMustHaveValue(true);
		f_modifier.setIsWriteDenied(true);
		f_modifier.setMustHaveValue(true);
		f_owner.setIsWriteDenied(true);
		f_owner.setMustHaveValue(true);
		// Required fields with defaults: ordno 10000, is_active 1, status -1, secret_level 0.
		f_ordno.setDefaultValue(10000);
		f_ordno.setMustHaveValue(true);
		f_is_active.setDefaultValue(1);
		f_is_active.setMustHaveValue(true);
		f_status.setDefaultValue(-1);//не начата
		f_status.setMustHaveValue(true);
		f_secret_level.setDefaultValue(0);
		f_secret_level.setMustHaveValue(true);
		// key_upper can be neither read nor written by clients.
		f_key_upper.setIsWriteDenied(true);
		f_key_upper.setIsReadDenied(true);
		
		
		f_workflow.setIsWriteDenied(true);
		f_workflow.setIsReadDenied(true);
		
		
	}
	
	
	/**
	 * These three fields are not final and are initialised after the static block above; that
	 * block does not touch them.
	 */
	public static FTF_NVARCHAR f_calendar_gapi_id = new FTF_NVARCHAR("calendar_gapi_id", 64);
	public static FTF_NVARCHAR f_calendar_color_start_id = new FTF_NVARCHAR("calendar_color_start_id", 16);
	public static FTF_NVARCHAR f_calendar_color_due_id = new FTF_NVARCHAR("calendar_color_due_id", 16);
	
	
	
	/**
	 * The result of MyTasksHelper.getFolder.
	 */
	public enum MyTasksFolder {
		INBOX,
		OUTBOX,
		OTHER
	}

	
	
	/**
	 * Task state paired with its short database value; -1 to 2 are the only values fromDbValue
	 * accepts.
	 */
	public static enum State {
		NOT_STARTED(-1),
		OPEN(0), 
		WAITING(1),
		CLOSED(2);

		/**
		 * OPEN and WAITING count as in progress. EnumSet.contains returns false for null, so every
		 * use of this set treats a missing status as not in progress.
		 */
		public static EnumSet IN_PROCESS = EnumSet.of(OPEN, WAITING);
		
		final Short m_dbValue;
		
		State(int dbvalue) {
			m_dbValue = (short)dbvalue;
		}

		public Short getDbValue() {
			return m_dbValue;
		}
		
		/**
		 * Converts through Utils.asShort. Null gives null, and any value outside -1..2 throws
		 * IllegalArgumentException, so a stored 3, which BeforeFlushTrigger also treats as
		 * closing, throws here.
		 */
		public static State fromDbValue(Object oValue) {
			Short dbValue = Utils.asShort(oValue);
			if(dbValue == null)
				return null;
			switch (dbValue) {
			case -1:
				return NOT_STARTED;
			case 0:
				return OPEN;
			case 1: 	
				return WAITING;
			case 2: 	
				return CLOSED;
			default:
				throw new IllegalArgumentException();
			}
		}
		
	}

	
	/**
	 * Boxed sort keys returned by ProjectOverviewHelper.getOrd(Number).
	 */
	static final Integer v100 = 100;
	static final Integer v200 = 200;
	static final Integer v300 = 300;
	static final Integer v400 = 400;
	public static class ProjectOverviewHelper {
		/**
		 * Maps a raw status to a sort key: null or CLOSED gives 100, NOT_STARTED 200, WAITING 300,
		 * and OPEN or any unknown value 400. The number is narrowed with shortValue first, so
		 * Short 1 gives 300, while int 65536 narrows to 0 and gives 400.
		 */
		public static Integer getOrd(Number s) {
			if(null == s)
				return v100;
			
			Short value = s.shortValue();
			
			Integer res;
			// Both sides are Short, so equals compares values; an Integer on either side would
			// never be equal.
			if(State.NOT_STARTED.getDbValue().equals(value))
				res = v200;
			else if(State.OPEN.getDbValue().equals(value))
				res = v400;
			else if(State.WAITING.getDbValue().equals(value))
				res = v300;
			else if(State.CLOSED.getDbValue().equals(value))
				res = v100;
			else
				res = v400;
			return res;
		}
		
		/**
		 * Uses a different order from the Number overload: OPEN 100, WAITING 200, NOT_STARTED 300,
		 * CLOSED 400, and null also 400.
		 */
		public static short getOrd(State s) {
			short res;
			if(State.NOT_STARTED.equals(s))
				res = 300;
			else if(State.OPEN.equals(s))
				res = 100;
			else if(State.WAITING.equals(s))
				res = 200;
			else if(State.CLOSED.equals(s))
				res = 400;
			else
				res = 400;
			return res;
		}
		
	}
	
	public static class MyTasksHelper {
		
		/**
		 * A map view of one IFileData. The first get of a key fetches it from the file data and
		 * caches it, even when it is null, and put writes to both the map and the file data. Later
		 * reads therefore see writes made through this proxy, but not writes made directly to the
		 * IFileData.
		 */
		static class DataProxy extends HashMap<String, Object> {
			private static final long serialVersionUID = 1L;
			private final IFileData m_data;
			
			public DataProxy(IFileData data) {
				m_data = data;
			}

			/**
			 * An alias for put, so every write also reaches the underlying file data.
			 */
			public Object setField(String key, Object value) {
				return put(key, value);
			}
			
			@Override
			public Object put(String key, Object value) {
				Object res = super.put(key, value);
				m_data.setFieldData(key, value);
				return res;
			}
			
			@Override
			public Object get(Object key) {
				// containsKey is used rather than a null check so that a cached null is not
				// fetched again.
				if(containsKey(key))
					return super.get(key);
				
				// Keys must be Strings, because this cast fails for anything else.
				Object res = m_data.getFieldData((String)key);
				super.put((String)key, res);
				return res;
			}
			
			State getStatus() {
				// Reads the state column as Short and converts it through State.fromDbValue, which
				// throws for values outside -1..2.
				Short shStatus = Utils.asShort(get(TFile.state.getName()));
				return State.fromDbValue(shStatus); 
			}
			
			Short getShActorState() {
				return Utils.asShort(get(TFileWorkflow.actor_state.getName()));
			}

			Short getSkipApproval() {
				return Utils.asShort(get(TFileWorkflow.skip_approval.getName()));
			}
			
			ActorState getActorState() {
				// Unknown numbers map to ACCEPTANCE through ActorState.fromDbValue, whereas
				// getShActorState returns the raw value.
				return ActorState.fromDbValue(getShActorState());
			}
			
			Long getAssigneeId() {
				// This cast requires the stored value to be a Long or null.
				return (Long) get(TFileWorkflow.assignee_id.getName());
			}
			
			Long getFollowUpId() {
				return (Long) get(TFileWorkflow.follow_up_id.getName());
			}
			
		}
		
		
		/**
		 * Recomputes actor_state, and may close the task, from status, assignee, follow-up and
		 * skip_approval. The blocks run in order, so later ones override earlier ones. Example:
		 * with status OPEN, an assignee 5 just set and no follow-up, the first block writes
		 * ACCEPTANCE (0), then the assignee-only block writes EXECUTION (2), which is the value
		 * that remains.
		 */
		@Deprecated
		public static void triggerHandler(IFileData aData) {
			DataProxy data = new DataProxy(aData);
			
			//extract data
			data.getStatus();
			// Together with getStatus above, these reads fill the cache first, so every later read
			// in this method comes from the map, which setField keeps in step with the file data.
			data.getActorState();
			data.getAssigneeId();
			data.getFollowUpId();
			data.getSkipApproval();
			
			// The changed-field set is taken once, before any setField call in this method.
			Set<String> changedFields = aData.getChangedFields();
			
			// Actor-state rules apply only to an in-progress task; a changed, non-null assignee
			// starts the acceptance step.
			if(State.IN_PROCESS.contains(data.getStatus())) {
				/** Set Actor State **/
				if(changedFields.contains(TFileWorkflow.assignee_id.getName())) {
					if(null != data.getAssigneeId()) {
						data.setField(TFileWorkflow.actor_state.getName(), ActorState.ACCEPTANCE.getDbValue());
					}
				}
				
				/**
				 * Close the task on approval when approval is skipped
				 * or there is no assignee or no follow-up
				 */
				
				
				if(changedFields.contains(TFileWorkflow.actor_state.getName())) {
					// When actor_state moves to APPROVAL, the task closes if approval is skipped
					// or either party is missing. Closing also updates the cached status, so the
					// next block sees CLOSED and clears actor_state.
					if(data.getActorState() == ActorState.APPROVAL) {
						// Boxed as Short so that equals matches the Short returned by
						// getSkipApproval; an Integer 1 would never be equal.
						Short one = 1;
						if (one.equals(data.getSkipApproval()) || null == data.getFollowUpId() ||  null == data.getAssigneeId()) {
							data.setField(TFile.state.getName(), State.CLOSED.getDbValue());
						} 
					}
				}
			}
			
			// Not in progress covers NOT_STARTED, CLOSED and a null status.
			if(!State.IN_PROCESS.contains(data.getStatus())) {
				if(data.getActorState() != null) {
					data.setField(TFileWorkflow.actor_state.getName(), null);
				}
			}
			
			// With neither an assignee nor a follow-up there is no actor, so actor_state is
			// cleared.
			if(null == data.getAssigneeId() && null == data.getFollowUpId()) {
				if(data.getActorState() != null) {
					data.setField(TFileWorkflow.actor_state.getName(), null);
				}
				
			}
			
			// When exactly one of assignee and follow-up is set, the task goes straight to
			// EXECUTION. This block covers follow-up only, and the next one covers assignee only.
			if(State.IN_PROCESS.contains(data.getStatus()) && data.getAssigneeId() == null && data.getFollowUpId() != null ) {
				data.setField(TFileWorkflow.actor_state.getName(), ActorState.EXECUTION.getDbValue());
			}
			
			if(State.IN_PROCESS.contains(data.getStatus()) && data.getAssigneeId() != null && data.getFollowUpId() == null ) {
				data.setField(TFileWorkflow.actor_state.getName(), ActorState.EXECUTION.getDbValue());
			}
			
			// Catches an in-progress task with an assignee whose actor_state is missing or outside
			// 0..3 and resets it to ACCEPTANCE. After the block above, this can only happen when a
			// follow-up is also set.
			if(State.IN_PROCESS.contains(data.getStatus()) && data.getAssigneeId() != null 
					&& (data.getShActorState()==null || data.getShActorState() < 0 || data.getShActorState() > 3)) {
			
				data.setField(TFileWorkflow.actor_state.getName(), ActorState.ACCEPTANCE.getDbValue());
			}
		}

		/**
		 * Classifies a task for the given user. lUserId is boxed, so equals against a null
		 * assignee or responsible simply returns false. Inbox checks run before outbox checks, so
		 * a user who is both assignee and responsible, with actor state UNCLEAR, gets INBOX
		 * through the responsible rule and never reaches the assignee-UNCLEAR outbox rule.
		 */
		public static MyTasksFolder getFolder(long lUserId, Long assigneeId, Long responsibleId, State status, ActorState actorState) {
			Long userId = lUserId;
			if(State.IN_PROCESS.contains(status)) {
				/**
				 * «Входящие» (inbox):
				 * 	Вы исполнитель
				 *  Актор с состоянием_актора = Принять
				 *  Вы ответственный
				 *  Актор с состоянием_актора = Не_ясен
				 *  Вы ответственный
				 *  Актор с состоянием_актора = На_согласовании
				 *  Вы исполнитель
				 *  Актор с состоянием_актора = Выполнить
				 */
				
				if(userId.equals(assigneeId) && actorState == ActorState.ACCEPTANCE) 
					return MyTasksFolder.INBOX;
				if(userId.equals(responsibleId) && actorState == ActorState.UNCLEAR) 
					return MyTasksFolder.INBOX;
				if(userId.equals(responsibleId) && actorState == ActorState.APPROVAL) 
					return MyTasksFolder.INBOX;
				if(userId.equals(assigneeId) && actorState == ActorState.EXECUTION) 
					return MyTasksFolder.INBOX;
				
				/**
				 * «Исходящие» (outbox):
				 * 	Вы исполнитель
				 *  Актор с состоянием_актора = Не_ясен
				 *  Вы ответственный
				 *  Актор с состоянием_актора = Принять
				 *  Вы ответственный
				 *  Актор с состоянием_актора = Выполнить
				 *  Вы исполнитель
				 *  Актор с состоянием_актора = На_согласовании
				 */
				if(userId.equals(assigneeId) && actorState == ActorState.UNCLEAR)
					return MyTasksFolder.OUTBOX;
				if(userId.equals(responsibleId) && actorState == ActorState.ACCEPTANCE)
					return MyTasksFolder.OUTBOX;
				if(userId.equals(responsibleId) && actorState == ActorState.EXECUTION)
					return MyTasksFolder.OUTBOX;
				if(userId.equals(assigneeId) && actorState == ActorState.APPROVAL)
					return MyTasksFolder.OUTBOX;
				
				/** все остальное  **/
				ApiAlgs.getLog(FTFile.class).warn("Illegal folder arguments:" + Arrays.toString(new Object[]{lUserId, assigneeId, responsibleId, status, actorState}));
				// Reached, after a warning is logged, for every in-progress task where the user
				// matches none of the pairs above, including one with a null actorState.
				return MyTasksFolder.OTHER;
			} else if(State.CLOSED.equals(status)) {
				/** Вы исполнитель - Входящие (inbox)
					Вы ответственный - Исходящие (outbox)
				*/
				if(userId.equals(assigneeId))
					return MyTasksFolder.INBOX;
				// Checked after the assignee test, so a user who holds both roles on a closed task
				// gets INBOX.
				if(userId.equals(responsibleId))
					return MyTasksFolder.OUTBOX;
				return MyTasksFolder.OTHER;
			} else if(State.NOT_STARTED.equals(status)) {
				/** Вы исполнитель - Входящие (inbox)
					Вы ответственный - Исходящие (outbox)
				*/
				if(userId.equals(assigneeId))
					return MyTasksFolder.INBOX;
				if(userId.equals(responsibleId))
					return MyTasksFolder.OUTBOX;
				return MyTasksFolder.OTHER;
			}
			
			// Reached only for a null status, which matches none of the branches.
			return MyTasksFolder.OTHER;
		}
		
	}
	
	/**
	 * The database value is the ordinal, ACCEPTANCE 0 through APPROVAL 3, so reordering or
	 * inserting constants changes the stored numbers.
	 */
	public static enum ActorState {
		ACCEPTANCE,
		UNCLEAR,
		EXECUTION,
		APPROVAL;
		

		public Short getDbValue() {
			return (short) ordinal();
		}
		
		/**
		 * Null gives null. Unlike State.fromDbValue, an unknown number logs a warning and falls
		 * back to ACCEPTANCE instead of throwing.
		 */
		public static ActorState fromDbValue(Object oValue) {
			Short dbValue = Utils.asShort(oValue);
			if(null == dbValue) 
				return null;
			switch (dbValue) {
			case 0:
				return ACCEPTANCE;					
			case 1:
				return UNCLEAR;										
			case 2:
				return EXECUTION;	
			case 3:
				return APPROVAL;										
			default: {
				ApiAlgs.getLog(ActorState.class).warn("ActorState.fromDbValue() illlegal argument:" + oValue);
				return ACCEPTANCE;
			}
			}
			
		}
	}
	
	//begin constants
	public static final int SECRET_LEVEL_UNCLASSIFIED = 0;
	/**
	 * Secret levels step by 100 from 0 (SECRET_LEVEL_UNCLASSIFIED) to 400; f_secret_level defaults
	 * to the lowest.
	 */
	public static final int SECRET_LEVEL_RESTRICTED = 100;
	public static final int SECRET_LEVEL_CONFIDENCIAL = 200;
	public static final int SECRET_LEVEL_SECRET = 300;
	public static final int SECRET_LEVEL_TOP_SECRET = 400;
	/**
	 * SEVERITY_NORMAL is the default that BeforeFlushTrigger writes when severity is empty.
	 */
	public static final int SEVERITY_LOW = 150;
	public static final int SEVERITY_NORMAL = 500;
	public static final int SEVERITY_HIGH = 800;
	public static final int SEVERITY_BLOCKER = 950;
	//end constants
	
	public FTFile() {
		// Passes the reserved GROUND and FILETYPE_FILE keys, this class and NOT_EXTENDER mode to
		// DBOFiletype.
		super(ReservedKeys.GROUND.getKey(), FTFile.class, null, IFiletype.ExtensionMode.NOT_EXTENDER,
				7680L,
				ReservedKeys.FILETYPE_FILE.getKey());
		
		// Each addColumn binds a field to a table class. Each addAccess item grants READ or UPDATE
		// either to a group key or, as with TFile.owner, through a column of this filetype, and
		// end closes the chain.
		addColumn(TFile.class, f_created)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_creator)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		// The owner may edit the description, in addition to the read grant everyone has.
		addColumn(TFile.class, f_descr)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item1", this, TFile.owner, AccessType.UPDATE)
			.end();

		addColumn(TFile.class, f_id)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_is_active)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_modified)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_modifier)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_name)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item1", this, TFile.owner, AccessType.UPDATE)
			.end();

		addColumn(TFile.class, f_ordno)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_owner)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		addColumn(TFile.class, f_parent_id)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.end();

		// Only managers may update secret_level, and SecretLevelChecker is attached to this field
		// as well.
		addColumn(TFile.class, f_secret_level)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();

		// Workflow managers, the owner and customers may each update status.
		addColumn(TFile.class, f_status)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", this, TFile.owner, AccessType.UPDATE)
			.addAccess("item3", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		// The data blob grants update to everyone, not only read.
		addColumn(TFileData.class, f_data)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.UPDATE)
			.end();

		
		// Default view settings: project readers read them and managers update them.
		addColumn(TFileDefaults.class, f_default_view)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();
		addColumn(TFileDefaults.class, f_default_view_name)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		addColumn(TFileDefaults.class, f_show_dashboard)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		addColumn(TFileDefaults.class, f_always_notify)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		
		// Project readers may read redirect_id, but everyone may update it.
		addColumn(TFileDefaults.class, f_redirect_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.UPDATE)
			.end();		

		addColumn(TFileKey.class, f_fkey)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		// key_upper is added without an access chain, so no group is granted access to it here.
		addColumn(TFileKey.class, f_key_upper);
		
		addColumn(TFilePeriod.class, f_period)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();
		
		addColumn(TFilePeriod.class, f_period_enabled)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();

		addColumn(TFilePeriod.class, f_period_timezone)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();

		// The workflow blob is added without access items.
		addColumn(TFileWorkflow.class, f_workflow);
		
		// workflow_def_id, assignee_group_id, follow_up_group_id, the five activity_* fields and
		// default_issue_subtype_id are added to TFileWorkflow here, and each is then named in the
		// dropColumn calls after actor_state.
		Filetype.Field.FileTypeRef field;
		
		field = new Filetype.Field.FileTypeRef();
		field.setName(TFileWorkflow.workflow_def_id.getName());
		field.setMustHaveValue(false);
		addColumn(TFileWorkflow.class, field);

		addColumn(TFileWorkflow.class, f_due_datetime)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflow.class, f_start_datetime)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
		.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
		.end();		
		
		
		// Workflow managers and customers may update the assignee.
		addColumn(TFileWorkflow.class, f_assignee_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();
		
		Filetype.Field.FileTypeRef assigneeGroupIdField = new Filetype.Field.FileTypeRef();
		assigneeGroupIdField.setName(TFileWorkflow.assignee_group_id.getName());
		assigneeGroupIdField.setMustHaveValue(false);
		addColumn(TFileWorkflow.class, assigneeGroupIdField);

		addColumn(TFileWorkflow.class, f_result_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();
				
		addColumn(TFileWorkflow.class, f_follow_up_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		Filetype.Field.FileTypeRef followUpGroupIdField = new Filetype.Field.FileTypeRef();
		followUpGroupIdField.setName(TFileWorkflow.follow_up_group_id.getName());
		followUpGroupIdField.setMustHaveValue(false);
		addColumn(TFileWorkflow.class, followUpGroupIdField);

		addColumn(TFileWorkflow.class, f_default_issue_subtype_id);
		
		addColumn(TFileWorkflow.class, f_issue_subtype_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		// The activity key, hint and description are write-denied, while activity_command is
		// read-denied instead.
		Filetype.Field.Simple activityKeyField = new Filetype.Field.Simple();
		activityKeyField.setFieldDef(TFileWorkflow.activity_key);
		activityKeyField.setName(TFileWorkflow.activity_key.getName());
		activityKeyField.setIsWriteDenied(true);
		addColumn(TFileWorkflow.class, activityKeyField);

		Filetype.Field.Simple activityHintField = new Filetype.Field.Simple();
		activityHintField.setFieldDef(TFileWorkflow.activity_hint);
		activityHintField.setName(TFileWorkflow.activity_hint.getName());
		activityHintField.setIsWriteDenied(true);
		addColumn(TFileWorkflow.class, activityHintField);

		Filetype.Field.Simple activityDescriptionField = new Filetype.Field.Simple();
		activityDescriptionField.setFieldDef(TFileWorkflow.activity_description);
		activityDescriptionField.setName(TFileWorkflow.activity_description.getName());
		activityDescriptionField.setIsWriteDenied(true);
		addColumn(TFileWorkflow.class, activityDescriptionField);

		// activity_data uses the ActivityData subtype of InternalBLOB and is optional.
		Filetype.Field.InternalBLOB activityDataField = new Filetype.Field.ActivityData();
		activityDataField.setName(TFileWorkflow.activity_data.getName());
		activityDataField.setIsWriteDenied(true);
		activityDataField.setMustHaveValue(false);
		addColumn(TFileWorkflow.class, activityDataField);

		Filetype.Field.Simple activityCommandField = new Filetype.Field.Simple();
		activityCommandField.setFieldDef(TFileWorkflow.activity_command);
		activityCommandField.setName(TFileWorkflow.activity_command.getName());
		activityCommandField.setIsReadDenied(true);
		addColumn(TFileWorkflow.class, activityCommandField);
		
		addColumn(TFileWorkflow.class, f_severity)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflow.class, f_close_datetime)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflow.class, f_actor_state)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();
		//erase 
		dropColumn(TFileWorkflow.workflow_def_id.getName());
		dropColumn(TFileWorkflow.assignee_group_id.getName());
		dropColumn(TFileWorkflow.follow_up_group_id.getName());
		dropColumn(TFileWorkflow.activity_key.getName());
		dropColumn(TFileWorkflow.activity_hint.getName());
		dropColumn(TFileWorkflow.activity_description.getName());
		dropColumn(TFileWorkflow.activity_data.getName());
		dropColumn(TFileWorkflow.activity_command.getName());
		dropColumn(TFileWorkflow.default_issue_subtype_id.getName());
		
		// Apart from these grants, RefFieldAccChecker checks update rights on the milestone the
		// value points to.
		addColumn(TFileWorkflow.class, f_milestone_id)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
		.end();
		
		addColumn(TFileWorkflow.class, f_supertask_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflow.class, f_skip_approval)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();
		
		// Only customers may update importance; workflow managers get no grant on it.
		addColumn(TFileWorkflow.class, f_importance)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_CUSTOMER.getKey() , AccessType.UPDATE)
			.end();

		// Besides workflow managers, the user referenced by assignee_id may update est, and
		// HoursEstTrigger may copy the value into est_org.
		addColumn(TFileWorkflow.class, f_est)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.addAccess("item2", this, TFileWorkflow.assignee_id, AccessType.UPDATE)
			.end();

		// Only managers may update est_org, the original estimate.
		addColumn(TFileWorkflow.class, f_est_org)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflow.class, f_wf_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();
		
		addColumn(TFileWorkflow.class, f_wf_status_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), AccessType.UPDATE)
			.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_issue_subtype_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();

		addColumn(TFileWorkflowDefaults.class, f_default_wf_id)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_wf_state)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.end();
		
		// Triggers are registered in this order. PersonalSectionRestriction watches the assignee
		// and follow-up fields.
		addTrigger(new PersonalSectionRestriction(
				new String[] {TFileWorkflow.assignee_id.getName(),TFileWorkflow.follow_up_id.getName()}));

		addTrigger(new BeforeFlushTrigger());
		
		addTrigger(new HoursEstTrigger());
		
		addTrigger(new SecretLevelChecker());
		
		addTrigger(new RefFieldAccChecker(f_milestone_id));

		addTrigger(new UniqueNameTrigger());

		// Begin fTFileDefaults column declaration
		addColumn(TFileDefaults.class, f_calendar_gapi_id)
		.addAccess("item0", this, TFile.owner, AccessType.UPDATE)
		.addAccess("item1", SrvApiConsts.Groups.Manager, AccessType.UPDATE)
		.addAccess("item2", SrvApiConsts.Groups.ProjectReaders, AccessType.READ)  
		.addAccess("item3", this, TFile.owner, AccessType.READ)
		.end();
		
		// The calendar columns follow one pattern: the owner reads and updates, Manager updates
		// and ProjectReaders reads, using SrvApiConsts.Groups rather than ReservedKeys.
		addColumn(TFileDefaults.class, f_calendar_color_start_id)
		.addAccess("item0", this, TFile.owner, AccessType.UPDATE)
		.addAccess("item1", SrvApiConsts.Groups.Manager, AccessType.UPDATE)
		.addAccess("item2", SrvApiConsts.Groups.ProjectReaders, AccessType.READ)
		.addAccess("item3", this, TFile.owner, AccessType.READ)
		.end();
		
		addColumn(TFileDefaults.class, f_calendar_color_due_id)
		.addAccess("item0", this, TFile.owner, AccessType.UPDATE)
		.addAccess("item1", SrvApiConsts.Groups.Manager, AccessType.UPDATE)
		.addAccess("item2", SrvApiConsts.Groups.ProjectReaders, AccessType.READ)
		.addAccess("item3", this, TFile.owner, AccessType.READ)
		.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_assignee_id)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_responsible_id)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();

		addColumn(TFileWorkflowDefaults.class, f_default_descr)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();

		// spent gets only a read grant for project readers.
		addColumn(TFileWorkflow.class, f_spent)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.end();
		
		// The only command. run unloads the filetype headers and this filetype through
		// PrepareRoot, while init and actualize do nothing.
		addCommand(new IFileCommand() {
			
			@Override
			public void run(ExDBOAFiletypes actualizer) {
				PrepareRoot.unloadFiletypeHeaders();
				PrepareRoot.unloadFiletype(ReservedKeys.FILETYPE_FILE.getKey());
			}
			
			@Override
			public void init(Object value) {
			}
			
			@Override
			public void actualize(ExDBOAFiletypes actualizer) {
				
			}
		});

		addColumn(TFileWorkflowDefaults.class, f_default_ref)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_cur_user_assignment)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		
		addColumn(TFileWorkflowDefaults.class, f_default_subtask_wf_id)
		.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
		.addAccess("item1", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
		.end();
		
		// Everyone reads tags, and the moderator and EXECUTOR_EX groups may update them.
		addColumn(TFile.class, f_tags)
			.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
			.addAccess("item2", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.UPDATE)
			.addAccess("item3", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.UPDATE) 
			.end();
		
		// Project readers may read wf_status_datetime, and no group may update it.
		addColumn(TFileWorkflow.class, f_wf_status_datetime)
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.end();
		
	}
	
	
	/**
	 * Filters the parent's synthesized objects, dropping any whose key equals TFile's class name;
	 * all the others keep their order.
	 */
	@Override
	public IDBObject[] synthDBObjects() {
		HashSet<String> excludes = new HashSet<String>(Arrays.asList(new String[]{TFile.class.getName()}));
		
		ArrayList<IDBObject> res = new ArrayList<IDBObject>();
		for (IDBObject idbo : super.synthDBObjects()) {
			if (!excludes.contains(idbo.getKey())) res.add(idbo);
		}
		return res.toArray(new IDBObject[res.size()]);
	}

	/**
	 * Removes this filetype from its own dependency list. ArrayList.remove drops only the first
	 * element equal to this.
	 */
	@Override
	public IDBObject[] getDependiencies() {
		ArrayList<IDBObject> res = new ArrayList<IDBObject>(Arrays.asList(super.getDependiencies()));
		res.remove(this);
		return res.toArray(new IDBObject[res.size()]);
	}


	/**
	 * True only for the class names of TFile, TFileWorkflow and TFileKey; null, TFileData,
	 * TFileDefaults and TFilePeriod all give false.
	 */
	public static boolean isFileTable(String name) { 
		if(
			TFile.class.getName().equals(name) || 
			TFileWorkflow.class.getName().equals(name) ||	
			TFileKey.class.getName().equals(name)
			)
			return true;
		else
			return false;
	}
	
	/**
	 * Registered for BEFORE_FLUSH only, so it sees the final field values of a save.
	 */
	public static class BeforeFlushTrigger extends FileRowTrigger {

		public BeforeFlushTrigger() {
			super(0, EnumSet.of(RowTriggerEventType.BEFORE_FLUSH));
		}
		
		@Override
		public void execute(IFileData data, RowTriggerEventType ev) {
			
			// For filetypes with FF_CAN_BE_ACTIVATED, an empty severity becomes SEVERITY_NORMAL
			// (500).
			if(data.getFiletype().containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)
					&& null == data.getFieldData(TFileWorkflow.severity))
				data.setFieldData(TFileWorkflow.severity, SEVERITY_NORMAL);
			
			
			// changedStatus stays null when state did not change or was changed to null, and in
			// both cases close_datetime is left alone.
			Short changedStatus = null;
			if(data.wasChanged(TFile.state.getName()))
				changedStatus = Utils.asShort(data.getFieldData(TFile.state.getName()));
			
			// A change to 2 (CLOSED) or to 3 stamps close_datetime with the current time. A change
			// to any other value clears the stamp only when the old value was 2. Example: 2 to 0
			// clears it, 3 to 0 keeps it, and 0 to 3 sets it.
			Short closeStatus1 = State.CLOSED.getDbValue();
			Short closeStatus2 = 3;
			
			if(null != changedStatus) 
			{
				if(changedStatus.equals(closeStatus1) || changedStatus.equals(closeStatus2)) {
					data.setFieldData(TFileWorkflow.close_datetime, ApiAlgs.getITime().currentTimeMillis());
				} else {
					if(Utils.equals(closeStatus1, Utils.asShort(data.getOldFieldData(TFile.state)))) { //если переоткрыли
						data.setFieldData(TFileWorkflow.close_datetime, null);
					}
				}
			}
			

		}
	}



	/**
	 * After an insert or update, rejects a file that references another user in a restricted field
	 * while the file is shown in the Personal section.
	 */
	public static class PersonalSectionRestriction extends FileRowTrigger {
		static final String PROP_RESTRICTED_FIELDS = "restrictedFields";
		/**
		 * The field names to check. The no-arg constructor leaves this null until fromVObject
		 * fills it.
		 */
		private String[] m_restrictedFields; 
		
		
		public PersonalSectionRestriction() {
			this(null);
		}
		
		public PersonalSectionRestriction(String[] restrFields) {
			super(0, EnumSet.of(RowTriggerEventType.AFTER_INSERT, RowTriggerEventType.AFTER_UPDATE));
			m_restrictedFields = restrFields;
		}
		
		@Override
		public void execute(IFileData data, com.beldevex.server.srvapi.filesystem.IFiletype.RowTriggerEventType ev) {
			// For the first restricted field that changed to another user's id, the section is
			// looked up once and the loop stops, whatever the section turns out to be.
			long uid = SrvApiAlgs.getICurrentUser().getCurrentUserID();
			for(String fName: m_restrictedFields) {
				if(checkPersonalField(data, fName, uid)) {
					IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
					
					CollectionViewRequest req = new CollectionViewRequest();
					// Asks the FileSection view under this file's id for section_to_show_in and
					// uses the first value returned.
					req.setTarget(FileSection.class.getName());
					req.setParentId((Long) data.getFieldData(TFile.id));
					req.getColumns().add(FileSection.f_section_to_show_in.getName());
					
					String section = (String) gen.view(req).values().get(0);
					
					if("Personal".equals(section)) 
						throw new ERefToUSerFromPersonalSection();
					break;
				}
			}
		}

		/**
		 * True only when the field changed and its new value is neither null nor the current user.
		 * With uid 7, a new value of 9 gives true, while 7 or null gives false.
		 */
		private boolean checkPersonalField(IFileData data, String name, long uid) {
			boolean res = false;
			if(data.getChangedFields().contains(name)) {
				Long value = (Long)data.getFieldData(name);
				res = null != value && uid != value;
			}
			return res;
		}

		/**
		 * Serializes the field list under restrictedFields so that fromVObject can rebuild it.
		 */
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_RESTRICTED_FIELDS, m_restrictedFields);
			return res;
		}
		
		
		public void fromVObject(VObject vObj) {
			super.fromVObject(vObj);
			// The property is read back as Object[], and each element is cast to String.
			Object[] objs = (Object[]) vObj.getProp(PROP_RESTRICTED_FIELDS);
			m_restrictedFields =  new String[objs.length]; 
			for (int i = 0; i < objs.length; i++) {
				m_restrictedFields[i] = (String)objs[i]; 
			}
		}
		
	}
	
	/**
	 * A TFile table view that adds is_active = 1 to the WHERE clause before the parent adds its
	 * own conditions.
	 */
	public static class ActiveFiles extends SrvTable {

		public ActiveFiles(String prefix) {
			super(TFile.class, prefix);
		}
		
        @Override
        public void onBuildWhere(WhereClause wc) {
        	 wc.and(new Expr.Compare(getPrefix(), TFile.is_active.getName(), "=", 1));
        	 super.onBuildWhere(wc);
        }
	}
	
	/**
	 *  уровень секретности не должен быть больше уровня пользователя (в карте доступов)
	 *
	 */
	public static class SecretLevelChecker extends FileFieldTrigger {

		/**
		 * Attached to f_secret_level; the value written is compared with the current user's level
		 * at the file's tree node.
		 */
		public SecretLevelChecker() {
			super(0, FTFile.f_secret_level);
		}

		/**Дополнительно реализовать проверку уровня доступа при переносе документа
		 * 
		 */
		@Override
		public void execute(IFileData data, IField field) {
			Integer fsl;
			long fileId;
			// The system user skips the check entirely.
			long curUserId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
			
			if(curUserId == ReservedKeys.SYSTEM.getKey()) {
				return;
			}
			
			// For a new file the parent's tree node supplies the access level; otherwise the
			// file's own node does.
			if(data.isNew()) {
				fileId = data.getNotNullParentId();
			} else {
				fileId = (Long)data.getFieldData(TFile.id);
			}
			
			// Takes item 0 of type IActualUserAccessLevel from the cached tree node and asks it
			// for the current user's level, which checkFileSL receives together with the file's
			// value.
			IActualUserAccessLevel usl = (IActualUserAccessLevel) SrvApiAlgs.getITreeCache().getNode(fileId)
					.getNodeItem(IActualUserAccessLevel.class, 0).getInterface();
			
			fsl = (Integer) data.getFieldData(field);
			
			// A null secret level is not checked.
			if(null != fsl) {
				ActualFileSecretLevelFactory.checkFileSL(fsl, usl.getValue(SrvApiAlgs.getICurrentUser().getCurrentUserID()));
			}
		}

		@Override
		public String getFieldName() {
			// Ties the trigger to the secret_level column by name.
			return TFile.secret_level.getName();
		}
		
	}
	
	/**
	 * A field trigger requiring UPDATE access on the record a reference field points to; the
	 * watched field name survives serialization through PROP_FNAME.
	 */
	@SuppressWarnings("deprecation")
	public static class RefFieldAccChecker extends FileFieldTrigger {
	
		static final String PROP_FNAME = "prop_fname";
		
		String m_fName;
		
		public RefFieldAccChecker() {
			// The default watches milestone_id, which matches the registration in the FTFile
			// constructor.
			this(FTFile.f_milestone_id);
		}
		
		public RefFieldAccChecker(IField field) {
			super(0, field);
			m_fName = field.getName();
		}

		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FNAME, m_fName);
			return res;
		}

		public void fromVObject(VObject vObj) {
			super.fromVObject(vObj);
			m_fName = (String) vObj.getProp(PROP_FNAME);
		}
		
		
		/**
		 * popUser runs before the SID is read. The finally block pushes the popped item back on
		 * every exit, including the early return for a null reference and a thrown denial.
		 */
		public void execute(final IFileData data, final IField field) {
			ICurrentUser.UserStackItem usi = ICurrentUser.Helper.popUser();
			try {
				Long refId = (Long)data.getFieldData(field); 
				if(null == refId)
					return;
				
				
				// The field must implement IFileTypeRef, and its filetype id selects the filetype
				// passed to DirectAccessChecker.
				long ftId = ((IFileTypeRef)field).getFileTypeId();
				IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
				IFiletype ft = meta.getFiletype(ftId);
				
				DirectAccessChecker dac = new DirectAccessChecker(
						refId, 
						SrvApiAlgs.getICurrentUser().getCurrentUserSID(), 
						ft, 
						field.getId(), 
						AccessType.UPDATE, 
						new DirectAccessChecker.IHandler() {
										
							// Finding no access is handled like an explicit denial: both throw
							// ENoFieldSetPermission with the file's filetype, the field and the
							// parent id.
							@Override
							public void onNone() {
								onDenied();
							}
							
							@Override
							public void onDenied() {
								throw new ENoFieldSetPermission(data.getFiletype(), field, data.getNotNullParentId());
							}
						}
				);
				dac.run();
			} finally {
				ICurrentUser.Helper.pushUser(usi);
			}
		}

		@Override
		public String getFieldName() {
			// Returns the serialized name, so a trigger rebuilt by fromVObject watches the same
			// field.
			return m_fName;
		}
	}
	
	/**
	 * Keeps est_org as the first estimate by copying est into it when est_org is empty or the task
	 * is still NOT_STARTED. Example: with est_org empty and est 8, est_org becomes 8. Later, with
	 * status OPEN and est 12, est_org stays 8. While NOT_STARTED, an est of 10 replaces it with
	 * 10.
	 */
	public static class HoursEstTrigger extends FileFieldTrigger {

		public HoursEstTrigger() {
			super(0, f_est);
		}

		@Override
		public void execute(IFileData data, IField field) {
			Object vEstOrg = data.getFieldData(TFileWorkflow.est_org);
			if(null != vEstOrg) {
				Object v = data.getFieldData(TFile.state);
				// A null state converts to null, which is not NOT_STARTED, so est_org is kept. A
				// state outside -1..2 throws in fromDbValue.
				if(!State.NOT_STARTED.equals(State.fromDbValue(v)))
					return;
			}
			
			data.setFieldData(TFileWorkflow.est_org, data.getFieldData(field));
		}

		@Override
		public String getFieldName() {
			return TFileWorkflow.est.getName();
		}
	}
	
	
	/**
	 * Views records of ftType under parentId whose field equals value and returns the first
	 * non-null id that differs from curId, or null. Example: ids 12 and 15 with curId 12 give 15,
	 * while 12 alone gives null.
	 */
	public static Long queryDuplicate(Class ftType, Long parentId, IName field, Object value, long curId) {
		CollectionViewRequest cvr = new CollectionViewRequest(ftType, parentId);
		cvr.addColumn(f_id);
		cvr.addWhere(field, value);
		IGeneral gen = ApiStack.getInterface(IGeneral.class);
		LongListResponse llr = gen.view(cvr);
		
		for (Object id : llr.values()) {
			if(null == id)
				continue;
			if(!TFUtils.equals(curId, id))
				return (Long) id;
		}
		return null;
	}
	
}
