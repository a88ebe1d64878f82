/*
 * Workflow logic for files: it picks the workflow a file uses, works out the starting state and
 * its workflow status, lists the transitions and emergency statuses a user may take, and derives
 * the actors and "My issues" rows for a status. The class has no fields, and each method fetches
 * its services from ApiStack on every call, so calls share state only through the stored data.
 * calcActors and generateMyIssuesRecords walk a status's My issues entries the same way, adding
 * assistants for assignee and follow-up fields. generateMyIssuesRecords receives the rows that
 * clearMyIssuesRecords returned, so clearing runs first.
 */
package com.evtanix.wfp.api;

import com.evtanix.custom_fields.CDDefaultFieldValues;
import com.evtanix.wfp.DefaultWFP;
import com.evtanix.wfp.EWfpStatusForStateNotDefined;
import com.evtanix.wfp.TMyIssuesEntries;
import com.evtanix.wfp.intf.WFPBox;
import com.evtanix.wfp.intf.WFPFieldRef;
import com.evtanix.wfp.intf.WFPMyIssuesEntry;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTAssistant;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflowDefaults;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//todo duplications
public class WFPApi implements IWFPApi {
	/**
	 * Uses the file's own default_wf_id when set. Otherwise it takes the workflow under
	 * DEFAULT_WORKFLOW_KEY from the package cached for the reserved WFP_DEFAULT key. That package
	 * and workflow are dereferenced without checks, so both must exist.
	 */
	@Override
	public Long calculateWfId(Long fileId) {
		IFileApi.IGeneral general = ApiStack.getInterface(IFileApi.IGeneral.class);
		
		Long wfId = (Long) general.getFileFields(
				fileId, 
				TFileWorkflowDefaults.default_wf_id)[0];
		
		if (null != wfId)
			return wfId;
		
		IWFPCache cache = ApiStack.getInterface(IWFPCache.class);
		WFPWorkflow defWf = cache.getWFPByFileId(SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey())
				.getWorkflows().get(DefaultWFP.DEFAULT_WORKFLOW_KEY);
		return defWf.getId();
	}	

	/**
	 * Asks the default values (CDDefaultFieldValues) for the workflow of a new task under
	 * parentId, so settings inherited along the delegate chain count; without an answer falls back
	 * to calculateWfId.
	 */
	@Override
	public Long calculateWfIdFromDefaults(Long parentId) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTargetClass(CDDefaultFieldValues.class);
		cvr.addParam("fileType", FTIssue.class.getName());
		cvr.addColumn(CDDefaultFieldValues.f_name);
		cvr.addColumn(CDDefaultFieldValues.f_value);
		// Limits the default-values view to the wf_id field, so the loop below expects only that
		// row; the name check in the loop still guards against other rows.
		cvr.addParam("normalFields", new ArrayList<String>(Collections.singletonList(FTFile.f_wf_id.getName())));
		LongListResponse llr = gen.view(cvr);
		for (int row = 0; row < llr.getRowsNumber(); row++) {
			Object value = llr.getCell(row, CDDefaultFieldValues.f_value);
			// The first row named wf_id with a numeric value wins; rows whose value is null or not
			// a Number are skipped.
			if (FTFile.f_wf_id.getName().equals(llr.getCell(row, CDDefaultFieldValues.f_name)) && value instanceof Number)
				return ((Number) value).longValue();
		}
		// Without a default value, the parent's own default_wf_id, or else the global default
		// workflow, is used.
		return calculateWfId(parentId);
	}

	@Override
	public WFPApiStateStatusInfo calculateStateAndStatus(Long fileId,
			WFPWorkflow wf, FTFile.State state, boolean isStateSpecified) {
		return calculateStateAndStatus(fileId, wf, state, isStateSpecified, null);
	}

	/**
	 * Picks the state by priority: a future start time (unless the state is CLOSED) forces
	 * NOT_STARTED, then an explicitly given state, then one derived from the file. Example: a
	 * start one hour ahead with state OPEN gives NOT_STARTED even when isStateSpecified is true;
	 * state CLOSED with the same start skips that rule.
	 */
	@Override
	public WFPApiStateStatusInfo calculateStateAndStatus(Long fileId,
			WFPWorkflow wf, FTFile.State state, boolean isStateSpecified,
			Long startTimeOrNull) {
		IFileApi.IGeneral general = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta metaApi = ApiStack.getInterface(IFileApi.IMeta.class);
		
		WFPApiStateStatusInfo ret = new WFPApiStateStatusInfo();
		FTFile.State newState = null;
		if (!FTFile.State.CLOSED.equals(state) && startTimeOrNull != null 
				&& ITime.ITimeHelper.currentTimeMillis() < startTimeOrNull) {
			newState = FTFile.State.NOT_STARTED;
		}
		else if (isStateSpecified)
			newState = state;
		else {
			// Derived branch: the workflow default state stored on the file wins. If there is
			// none, files whose collection type can be activated keep their current state, and
			// other files start OPEN.
			IFiletype filetype = metaApi.getFiletype(general.getParentsInfo(fileId).getCollectionType());
			Object[] daa = general.getFileFields(fileId, 
					TFile.state, TFileWorkflowDefaults.default_wf_state);
			
			FTFile.State curState = FTFile.State.fromDbValue(daa[0]);
			FTFile.State wfDefState = FTFile.State.fromDbValue(daa[1]);
			
			if (null != wfDefState)
				newState = wfDefState;
			else if (filetype.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) 
				newState = curState;
			else
				newState = FTFile.State.OPEN;
			
			// A derived state is never CLOSED; for example, a stored default of CLOSED becomes
			// OPEN. An explicitly given CLOSED is not changed, because this check runs only on the
			// derived branch.
			if (TFUtils.equals(FTFile.State.CLOSED, newState))
				newState = FTFile.State.OPEN;
		}
		
		ret.setNewState(newState);
		
		WFPStateHelper stateHelper = WFPStateHelper.getHelperFromState(newState);
		
		// The workflow must define a status for the resolved state; otherwise
		// EWfpStatusForStateNotDefined is thrown with the file id, its name and the state.
		if (null == stateHelper.getStatus(wf))
			throw new EWfpStatusForStateNotDefined(fileId, general.getName(fileId), newState);
		ret.setNewWfpStatus(stateHelper.getStatus(wf));
		
		return ret;
	}

	/**
	 * Adds role groups from assistant records to the user's direct memberships on the file. The
	 * view returns the type column of FTAssistant rows whose assistant_id is userId and whose
	 * power is 1, so the loop variable holds type values. Type 0 adds the reserved Assignees group
	 * and type 1 adds ResponsiblePersons.
	 */
	Set<Long> getMembershipWithAssistants(Long fileId, Long userId) {
		IFileApi.IAccessControl aclApi = ApiStack.getInterface(IFileApi.IAccessControl.class);
		//get all groups user is directly member of
		Set<Long> userGroups = aclApi.getDirectUserMembership(fileId, userId);
		
		IFileApi.IGeneral general = ApiStack.getInterface(IFileApi.IGeneral.class);
		List<?> assistantRecords = general.view(fileId, FTAssistant.class.getName(), 
				new String[] {FTAssistant.f_type.getName()}, 
				new String[] {FTAssistant.f_assistant_id.getName(), FTAssistant.f_power.getName()}, 
				new Object[] {userId, 1});
		
		for ( Object power : assistantRecords) {
			if (TFUtils.equals(0, power))
				userGroups.add(SrvApiConsts.Groups.Assignees.getId());
			if (TFUtils.equals(1, power))
				userGroups.add(SrvApiConsts.Groups.ResponsiblePersons.getId());
		}
		return userGroups;
	}
	
	/**
	 * All lookups run as the system user. The finally block pops it again even when a step throws,
	 * so the caller's identity is restored.
	 */
	@Override
	public WFPApiContextTransitions calcContextTransition(Long userId,
			Long fileId, WFPWorkflow workflow,
			WFPStatus status) {
		IFileApi.IAccessControl aclApi = ApiStack.getInterface(IFileApi.IAccessControl.class);
		IFileApi.IGeneral general = ApiStack.getInterface(IFileApi.IGeneral.class);
		
		WFPApiContextTransitions ret = new WFPApiContextTransitions();
		
		ICurrentUser.Helper.pushSystem();
		try {
			//1 calculate group memberships
			Set<Long> membershipKeys = aclApi.getExpandedUserMembership(
					general.getParentsInfo(fileId).getParentFileId(), userId);			
			
			//2 filter out statuses with unsuitable conditions
			Map<String, WFPStatus> allowedStatuses = new HashMap<String, WFPStatus>();
			// A status is allowed only when its conditions hold for this file and it is not
			// deprecated. This map both limits transition targets and becomes the emergency list
			// in step 7.
			for (WFPStatus sts : workflow.getStatuses().values()) {
				if (!WFPApiConditionChecker.checkConditions(sts.getConditions(), general, fileId))
					continue;
				if (sts.isDeprecated())
					continue;
				allowedStatuses.put(sts.getKey(), sts);
			}
			
			//3 Calculate possible transitions
			List<WFPTransition> possibleTransitions = new ArrayList<>();
			// Keeps transitions that leave the current status, are not deprecated and lead to an
			// allowed status.
			for (WFPTransition trn : workflow.getTransitions().values()) {
				if (!TFUtils.equals(status.getKey(), trn.getSourceStatusKey()))
					continue;
				if (trn.isDeprecated())
					continue;
				if (!allowedStatuses.containsKey(trn.getTargetStatusKey()))
					continue;
				possibleTransitions.add(trn);
			}
			
			//4 filter out transitions with unsuitable conditions
			List<WFPTransition> goodTransitions = new ArrayList<>(possibleTransitions.size());
			for(WFPTransition trn : possibleTransitions) {
				if (WFPApiConditionChecker.checkConditions(trn.getConditions(), general, fileId))
					goodTransitions.add(trn);
			}
			
			//5 get intersection of groups
			List<WFPTransition> allowedTransititons = new ArrayList<WFPTransition>();			
			Set<Long> membershipKeysWithAssistants = getMembershipWithAssistants(fileId, userId);
			membershipKeysWithAssistants.addAll(membershipKeys);
			// Group ids are turned into keys because transitions list their allowed groups by key.
			Set<String> groups = new HashSet<String>(membershipKeysWithAssistants.size());
			for (Long key : membershipKeysWithAssistants) {
				groups.add(general.getKey(key));
			}
			
			if (membershipKeysWithAssistants.contains(SrvApiConsts.ReservedKeys.ADMINISTRATORS.getKey())) {
				//TODO add all allowed transitions
			}
			
			// A transition is allowed when at least one group key is shared. For example, user
			// groups {a, b} against transition groups {b, c} allow it, while an empty transition
			// set never does.
			for (WFPTransition trn : goodTransitions) {
				Set<String> trnGroups = trn.getAllowedGroupKeys();
				
				Set<String> inter = new HashSet<String>(groups);
				inter.retainAll(trnGroups);
				if (inter.size() > 0) {
					allowedTransititons.add(trn);
				}
			}
		
			//6 order by ord
			Collections.sort(allowedTransititons, new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					WFPTransition trn1 = (WFPTransition) o1;
					WFPTransition trn2 = (WFPTransition) o2;
					int ord1 = trn1.getOrd();
					int ord2 = trn2.getOrd();
					
					if (ord1 < ord2) 
						return -1;
					if (ord1 == ord2) 
						return 0;
					return 1;
				}
			});

			ret.setAllowedTransitions(allowedTransititons);
			
			//7. emergency transitions
			List<WFPStatus> emergencyStatuses = new ArrayList<WFPStatus>();
			// Emergency rights look only at expanded membership, not assistant groups. Members of
			// Administrators, the SYSTEM or ADMIN user, or members of any emergency group get
			// every allowed status, reachable or not; everyone else gets an empty list.
			Set<Long> memberOfGroups = new HashSet<Long>(membershipKeys);
			boolean allSys = memberOfGroups.contains(SrvApiConsts.ReservedKeys.ADMINISTRATORS.getKey())
					|| TFUtils.equals(userId, SrvApiConsts.ReservedKeys.SYSTEM.getKey()) 
					|| TFUtils.equals(userId, SrvApiConsts.ReservedKeys.ADMIN.getKey());
			
			Set<String> emGroups = workflow.getEmergencyTransitionGroupKeys();
			Set<Long> emGroupIds = new HashSet<Long>(emGroups.size());
			
			// Emergency group keys are resolved to FTGroup ids so they can be intersected with
			// membership ids.
			for (String key : emGroups)
				emGroupIds.add(general.getIdByKey(FTGroup.class.getName(), key));
			
			memberOfGroups.retainAll(emGroupIds);
			boolean memberOfSpecialGroup = memberOfGroups.size() > 0;			
			
			if (allSys || memberOfSpecialGroup)
				emergencyStatuses.addAll(allowedStatuses.values());
			ret.setAllowedEmergencyStatuses(emergencyStatuses);
		} finally {
			ICurrentUser.Helper.popUser();
		}

		return ret;
	}
	
	/**
	 * For each My issues entry (only those whose box class equals boxFilter exactly, when a filter
	 * is given), this reads the user id held in the referenced field and maps it to the entry's
	 * box. For assignee and follow-up fields it also maps every assistant of type 0 or 1. Keys are
	 * user ids, so a user named by several entries keeps the box of the last entry processed.
	 */
	@Override
	public Map<Long, WFPBox> calcActors(Long fileId, WFPStatus status, Class boxFilter) {
		Map<Long, WFPBox> ret = new HashMap<>();
		IFileApi.IGeneral General = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta metaApi = ApiStack.getInterface(IFileApi.IMeta.class);

		for (WFPMyIssuesEntry entry : status.getMyIssuesEntries()) {
			if (null != boxFilter && !boxFilter.equals(entry.getBox().getClass()))
				continue;

			WFPFieldRef userref = entry.getUser();
			IFiletype filetype = metaApi.getFiletype(userref.getFiletypeName());

			Long userId = (Long) General.getTableField(fileId,
					filetype.getFieldTable(filetype.getField(userref.getFieldName())).getName(),
					userref.getFieldName());	
			
			if (null != userId)
				ret.put(userId, entry.getBox());
			
			// assistant type: 0 - assignee assistants, 1 - follow-up assistants
			Integer assistantType = null;
			if (TFUtils.equals(FTFile.f_assignee_id.getName(), userref.getFieldName()))
				assistantType = 0;
			if (TFUtils.equals(FTFile.f_follow_up_id.getName(), userref.getFieldName()))
				assistantType = 1;

			if (null == assistantType)
				continue;
			
			// Returns the assistant_id column of this file's FTAssistant rows whose type equals
			// assistantType.
			List<Long> assistantIds = (List<Long>) General.view(fileId, FTAssistant.class.getName(), 
					new String[] {FTAssistant.f_assistant_id.getName()}, 
					new String[] {FTAssistant.f_type.getName()}, 
					new Object[] {assistantType});

			
			for (Long assistantId : assistantIds) {
				ret.put(assistantId, entry.getBox());
			}
		}		
		return ret;
	}

	/**
	 * Follows the same walk as calcActors but inserts one row per user and entry instead of
	 * building a map. Duplicates are not merged, so a user reached through two entries gets two
	 * inserts. Each row carries prev, the file's created time (0 when null), the current user, the
	 * box index, bold as 1 or 0, and the entry's ord.
	 */
	@Override
	public void generateMyIssuesRecords(TMyIssuesEntries.PrevMIE prev, Long fileId, WFPStatus status) {
		IFileApi.IGeneral General = ApiStack.getInterface(IFileApi.IGeneral.class);
		IFileApi.IMeta metaApi = ApiStack.getInterface(IFileApi.IMeta.class);
		long currentUserId = ICurrentUser.Helper.getCurrentUserSID();
		Long created = (Long) General.getFileFields(fileId, FTFile.f_created)[0];

		TMyIssuesEntries.BL myIssuesBl = ISrvSmartTran.Helper.instantiateBL(TMyIssuesEntries.BL.class);
		
		for ( WFPMyIssuesEntry entry : status.getMyIssuesEntries()) {
			WFPFieldRef userref = entry.getUser();
			IFiletype filetype = metaApi.getFiletype(userref.getFiletypeName());
			Object dab[] = General.queryTableFields(fileId,
					filetype.getFieldTable(filetype.getField(userref.getFieldName())).getName(), 
					userref.getFieldName());

			// Entries whose field query gives null or no values are skipped, assistants included.
			if ( (null == dab) || (0 == dab.length))
				continue;
			
			Long userId = (Long) dab[0];
			if (null != userId) {
				myIssuesBl.insertRecordEx(prev, null == created ? 0L : created, currentUserId, fileId, userId, entry.getBox().getBoxIdx(),
					entry.isBold() ? 1 : 0, 
					entry.getOrd());
			}
			
			// assistant type: 0 - assignee assistants, 1 - follow-up assistants
			Integer assistantType = null;
			if (TFUtils.equals(FTFile.f_assignee_id.getName(), userref.getFieldName()))
				assistantType = 0;
			if (TFUtils.equals(FTFile.f_follow_up_id.getName(), userref.getFieldName()))
				assistantType = 1;

			if (null == assistantType)
				continue;
			
			List<Long> assistantIds = (List<Long>) General.view(fileId, FTAssistant.class.getName(), 
					new String[] {FTAssistant.f_assistant_id.getName()}, 
					new String[] {FTAssistant.f_type.getName()}, 
					new Object[] {assistantType});

			
			for (Long assistantId : assistantIds) {
				myIssuesBl.insertRecordEx(prev, null == created ? 0L : created, currentUserId, fileId, assistantId, entry.getBox().getBoxIdx(),
						entry.isBold() ? 1 : 0, 
						entry.getOrd());
			}
		}		
	}

	/**
	 * Returns whatever removeRecords gives back for the file; hand it to generateMyIssuesRecords
	 * when rebuilding the rows.
	 */
	@Override
	public TMyIssuesEntries.PrevMIE clearMyIssuesRecords(Long fileId) {
		TMyIssuesEntries.BL myIssuesBl = ISrvSmartTran.Helper.instantiateBL(TMyIssuesEntries.BL.class);
		return myIssuesBl.removeRecords(fileId);
	}
}
