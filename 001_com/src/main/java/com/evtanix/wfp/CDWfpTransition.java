/*
 * Performs a workflow transition on one item when this dataset is queried. populateRawResponse
 * reads the command from the first request argument, switches to the system user and passes
 * ordinary or emergency transitions to makeTransition. makeTransition loads the item's workflow,
 * status, assignee, creator and follow-up fields. It checks the requested move against the
 * transitions or emergency statuses allowed for the caller, records the operation in the shared
 * transaction data, optionally creates a comment and lets a workflow script add field values, then
 * writes everything with one updateFile call. The response holds a JSON WFPTransitionResult
 * carrying the new comment id, or null when no comment was given.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.EWfpTransitionIsNotAllowed;
import com.evtanix.wfp.api.EWfpTransitionMustHaveAssignee;
import com.evtanix.wfp.api.EWfpTransitionMustHaveComment;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPActorSelectorProcessor;
import com.evtanix.wfp.api.WFPApiContextTransitions;
import com.evtanix.wfp.api.WFPStateHelper;
import com.evtanix.wfp.intf.WFPBase;
import com.evtanix.wfp.intf.WFPBeforeTransitionContext;
import com.evtanix.wfp.intf.WFPBeforeTransitionResponse;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;
import com.evtanix.wfp.intf.WFPTransitionResult;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.evtanix.wfp.scripts.WFPScriptMethods;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.Map;

public class CDWfpTransition extends DBOCustomDataset {

	/**
	 * Command values expected as the first request argument; OP_E_TRANSITION jumps straight to a
	 * status instead of following a defined transition.
	 */
	public static final String OP_TRANSITION = "transition";
	public static final String OP_E_TRANSITION = "e-transition";
	/**
	 * Single result column; the static block marks it write-denied so the column can only be read.
	 */
	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	static {
		f_result.setIsWriteDenied(true);
	}
	
	public static class Table extends TableDef
	{
	}
	
	/**
	 * Grants read on the result column to everyone and read on the dataset to project readers.
	 */
	public CDWfpTransition() {
		
		addColumn(Table.class, f_result)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()
					, Consts.AccessType.READ)
			.end();									
			
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res)
	{
		// Argument 0 is the command; any value other than the two ops leaves the response empty.
		String cmd = (String) req.getArgs().get(0);
		
		// The caller's id is captured before switching to the system user, because makeTransition
		// needs it to compute which transitions that user may take while file reads and writes run
		// as system.
		long userId = ICurrentUser.Helper.getCurrentUserSID();
		ICurrentUser.Helper.pushSystem();
		try{
			if (TFUtils.equals(cmd, OP_TRANSITION) 
					|| TFUtils.equals(cmd, OP_E_TRANSITION)){
				
				makeTransition(req, res, userId);
			}
		}finally {
			ICurrentUser.Helper.popUser();
		}
	}


	/**
	 * Request arguments: 0 command, 1 transition key (the target status key for emergency), 2
	 * optional comment, 3 optional assignee id as a Long; the item is the request's parent id.
	 */
	void makeTransition(CollectionViewRequest req, CustomDataset.RawResponse res,
			long userId) {
		IFileDataFactory fdf = (IFileDataFactory) ApiStack.getInterface(IFileDataFactory.class);
		boolean isEmergency = req.getArgs().get(0).equals(OP_E_TRANSITION);
		String key = (String)req.getArgs().get(1);
		String comment = (String) (req.getArgs().size() > 2 ? req.getArgs().get(2) : "");
		Long assigneeId = (Long) (req.getArgs().size() > 3 ? (Long)req.getArgs().get(3) : null);
		Long id = req.getParentId();
		// An explicitly passed assignee marks the assignee for change and takes precedence over
		// the transition's selector; the responsible changes only if a normal transition's
		// selector says so.
		WFPActorSelectorProcessor.SelectorResult assigneeSelectorResult = new WFPActorSelectorProcessor.SelectorResult(assigneeId!=null, assigneeId);
		WFPActorSelectorProcessor.SelectorResult responsibleSelectorResult = new WFPActorSelectorProcessor.SelectorResult(false, null);
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IWFPCache wCache = (IWFPCache) ApiStack.getInterface(IWFPCache.class);
		IWFPApi wApi = (IWFPApi)ApiStack.getInterface(IWFPApi.class);
		// Array order matters: indexes 0 to 4 are read back below as workflow id, status id,
		// assignee, creator and follow-up.
		Object wfInfo[] = gen.getFileFields(id, TFileWorkflow.wf_id, TFileWorkflow.wf_status_id, TFileWorkflow.assignee_id, TFile.creator, TFileWorkflow.follow_up_id);
		WFPWorkflow wf = wCache.getWorkflowById((Long)wfInfo[0]);
		WFPStatus currentStatus = wCache.getStatusById(wf, (Long)wfInfo[1]);
		Long curAssigneeId = (Long) wfInfo[2];
		Long curCreatorId = (Long) wfInfo[3];
		Long curResponsibleId = (Long) wfInfo[4];
		Long curUser = ICurrentUser.Helper.getCurrentUserID();
		// The creator is passed to the selectors as the previous assignee.
		Long prevAssignee = curCreatorId;
		WFPApiContextTransitions ct = wApi.calcContextTransition(userId, id, wf, currentStatus);

		WFPBeforeTransitionContext btc = new WFPBeforeTransitionContext();
		btc.setIssueId(id);
		btc.setWf(wf);
		
		WFPStatus newStatus=null;
		// Emergency path: the key names a target status, which must exist and be among the
		// caller's allowed emergency statuses; no comment, assignee or selector rules apply here.
		if(isEmergency)
		{
			newStatus=wf.getStatuses().get(key); 
			TFUtils.assertNotNull(newStatus, "Status "+key+" not found");
			if(null==WFPBase.findByKey(ct.getAllowedEmergencyStatuses(),  key))
				throw new EWfpTransitionIsNotAllowed(newStatus);
			
			// Both maps are keyed by item id in the shared transaction data, recording the op type
			// and the status or transition id for later code in the same transaction.
			fdf.getTransactionData().getOps().put(id, TransactionData.OP_TYPE.E_TRANSITION);
			fdf.getTransactionData().getFuncIds().put(id, newStatus.getId());
		} else {
			// Normal path: the transition must exist, start from the current status and be
			// allowed; e.g. current status "open" with a transition whose source is "done" fails
			// the assertion before the allowed check.
			WFPTransition tr = wf.getTransitions().get(key);
			TFUtils.assertNotNull(tr, "Transition not found: "+key);
			TFUtils.assertTrue(currentStatus.getKey().equals(tr.getSourceStatusKey())
					, "Wrong transition: current status is "+currentStatus.getKey()+" transition is for "+tr.getSourceStatusKey());
			if(null==WFPBase.findByKey(ct.getAllowedTransitions(), key))
				throw new EWfpTransitionIsNotAllowed(tr);
			
			if(tr.ggetMustHaveComment() && TFUtils.isEmptyString(comment))
				throw new EWfpTransitionMustHaveComment(tr);
			
			// A transition naming a new assignee group needs an explicit assignee argument.
			if(tr.getNewAssigneeGroupKey()!=null && assigneeId==null)
				throw new EWfpTransitionMustHaveAssignee(tr);
			
			// The assignee selector runs only when no assignee was passed; the responsible
			// selector always runs and gets the current follow-up id.
			if(!assigneeSelectorResult.hasToBeChanged) {
			assigneeSelectorResult = WFPActorSelectorProcessor.processSelector(tr.getAssigneeSelector(), curCreatorId, prevAssignee, curAssigneeId, curUser); }
			responsibleSelectorResult = WFPActorSelectorProcessor.processSelector(tr.getResponsibleSelector(), curCreatorId, prevAssignee, curResponsibleId, curUser);
			
			newStatus = wf.getStatuses().get(tr.getTargetStatusKey());
			btc.setTr(tr);
			
			fdf.getTransactionData().getOps().put(id, TransactionData.OP_TYPE.TRANSITION);
			fdf.getTransactionData().getFuncIds().put(id, tr.getId());
			
		}
		
		btc.setNewStatus(newStatus);
		btc.setOldStatus(currentStatus);
		
		Map<String, Object> newValues = new HashMap<String, Object>();
		Long commentId = null;
		// A non-empty comment becomes a child FTComment of the item, created before the update and
		// registered in the transaction data; an empty one creates nothing and commentId stays
		// null.
		if(!TFUtils.isEmptyString(comment)) {
			commentId=gen.createFile(id, FTComment.class, TFile.descr, comment);
			fdf.getTransactionData().getUpdateComments().put(id, commentId);
		}
		
		newValues.put(TFileWorkflow.wf_status_id.getName(), newStatus.getId());
		if(assigneeSelectorResult.hasToBeChanged)
			newValues.put(TFileWorkflow.assignee_id.getName(), assigneeSelectorResult.value);
		
		if(responsibleSelectorResult.hasToBeChanged)
			newValues.put(TFileWorkflow.follow_up_id.getName(), responsibleSelectorResult.value);
		
		// The item's state column is derived from the new status's state, and the status timestamp
		// comes from the ITime service.
		WFPStateHelper stH = WFPStateHelper.getHelperFromWFPState(newStatus.getState());
		stH.getState();
		newValues.put(TFile.state.getName(), stH.getState().getDbValue());
		ITime tm = (ITime) ApiStack.getInterface(ITime.class);
		newValues.put(FTFile.f_wf_status_datetime.getName(),tm.currentTimeMillis());
		
		// Script methods are looked up by the workflow's parent id; values from the
		// before-transition hook are added last, so they overwrite any field of the same name
		// computed above.
		WFPScriptMethods sm = wCache.getWFPScriptMethods(wf.ggetParent().getId());
		if(null!= sm.getBeforeTransition()){
			WFPBeforeTransitionResponse btr = sm.pk_beforeTransition(btc);
			if(null!=btr)
				newValues.putAll(btr.getNewFieldValues());
		}
		
		// All collected values are written in a single update.
		gen.updateFile(id, newValues);

		WFPTransitionResult tres = new WFPTransitionResult();
		tres.setCommentId(commentId);
		res.res.getValues().add(StringSerializer.Object2JSON(tres));
	}
}
