/*
 * Returns, as one JSON string, the workflow information a client needs for an item.
 * populateRawResponse reads an optional "new" argument, switches to the system user and calls
 * populateRawResponse_internal only for a new item or when the parent's collection filetype has
 * FF_CAN_BE_ACTIVATED; otherwise it adds an empty string. For a new item it reports the default
 * workflow and the state computed for it. For an existing item it reports the workflow, its
 * parent, the current status, the allowed transitions and emergency statuses, and copies of each
 * status they lead to.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPApiContextTransitions;
import com.evtanix.wfp.api.WFPApiStateStatusInfo;
import com.evtanix.wfp.api.WFPStateHelper;
import com.evtanix.wfp.intf.WFPBase;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPTransition;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.evtanix.wfp.intf.WFPWorkflowContextInfo;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;

import java.util.HashSet;
import java.util.Set;

import net.sf.sojo.common.ObjectUtil;

public class CDWfpWorkflowContextInfo extends DBOCustomDataset {

	/**
	 * Single read-only result column carrying the JSON string; readable by everyone, with dataset
	 * read granted to project readers.
	 */
	public static final FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
	static {
		f_result.setIsWriteDenied(true);
	}
	
	public static class Table extends TableDef
	{
	}
	
	public CDWfpWorkflowContextInfo() {
		
		addColumn(Table.class, f_result)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()
					, Consts.AccessType.READ)
			.end();									
			
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();
	}
	
	/**
	 * With isNew, the workflow id is computed from defaults for the parent id and only the
	 * new-workflow and new-state fields are filled.
	 */
	protected void populateRawResponse_internal(boolean isNew, CollectionViewRequest req, CustomDataset.RawResponse res)
	{
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IWFPApi wApi = (IWFPApi)ApiStack.getInterface(IWFPApi.class);
		IWFPCache wCache = (IWFPCache) ApiStack.getInterface(IWFPCache.class);

		ObjectUtil ou = new ObjectUtil();
		Long parentId = req.getParentId();
		WFPWorkflowContextInfo wci = new WFPWorkflowContextInfo();

		if(isNew){
			Long wfId = wApi.calculateWfIdFromDefaults(parentId);
			WFPWorkflow wf = wCache.getWorkflowById(wfId);
			WFPApiStateStatusInfo ssi = wApi.calculateStateAndStatus(parentId, wf, null, false);
			wci.setNewWF(wf);
			wci.setNewState(WFPStateHelper.getHelperFromState(ssi.getNewState()).getWFPState());
		} else {
			// Existing item: the new-item fields are cleared and the workflow and status ids are
			// read from the item's own fields.
			wci.setNewState(null);
			wci.setNewWF(null);
			ICurrentUser cu = (ICurrentUser)ApiStack.getInterface(ICurrentUser.class);
			WFPWorkflow wf=null;
			WFPStatus status=null;
			Long wfId=null;
			Long wfStatusId=null;
			Object[] fields = gen.getFileFields(parentId, TFileWorkflow.wf_id, TFileWorkflow.wf_status_id);
			wfId=(Long)fields[0];
			wfStatusId=(Long)fields[1];
			wf = wCache.getWorkflowById(wfId);
			status = wCache.getStatusById(wf, wfStatusId);
			wci.setWf(WFPBase.createFrom(wf));
			wci.setWfp(WFPBase.createFrom(wf.ggetParent()));
			WFPApiContextTransitions ct = wApi.calcContextTransition(cu.getCurrentUserID(), parentId, wf, status);
			wci.setAllowedTransitions(ct.getAllowedTransitions());
			wci.setEmergencyStatuses(ct.getAllowedEmergencyStatuses());
			
			// The set removes duplicates, so a status reached both by a transition and as an
			// emergency status is copied once; e.g. transitions to "done" and "review" plus
			// emergency "done" give two target statuses, in HashSet order.
			Set<String> statusKeys = new HashSet<String>();
			
			for (WFPTransition tr : wci.getAllowedTransitions()){
				statusKeys.add(tr.getTargetStatusKey());
			}
			
			for (WFPStatus tr : wci.getEmergencyStatuses()) {
				statusKeys.add(tr.getKey());
			}
			
			for(String statusKey : statusKeys) {
				// Copies made with sojo ObjectUtil, not the cached status objects, are put into
				// the response.
				wci.getTargetStatuses().add((WFPStatus)ou.copy(wf.getStatuses().get(statusKey)));
			}
			
			wci.setStatus((WFPStatus)ou.copy(status));
		}
		
		String strRes = StringSerializer.Object2JSON(wci);
		res.res.getValues().add(strRes);

	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res)
	{
		// Argument 0 is optional; no argument or any value other than "new" means an existing
		// item.
		int arg=0;
		String argNew = "";
		if(req.getArgs().size() > arg){
			argNew = (String)req.getArgs().get(arg++);
		}
		boolean isNew = "new".equals(argNew);
		
		ICurrentUser.Helper.pushSystem();
		try{
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			IFileApi.ParentsInfo pi = gen.queryParentsInfo(req.getParentId());
			IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
			pi.getCollectionType();
			IFiletype ft = meta.getFiletype(pi.getCollectionType());
			// The filetype checked is that of the collection type found for the request's parent
			// id; a new item skips this check.
			if (isNew || ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)){
				populateRawResponse_internal(isNew, req, res);
			} else {
				res.res.getValues().add("");
				return;	
			}
		}finally {
			ICurrentUser.Helper.popUser();
		}
	}
}
