/*
 * Before the file is processed, it rejects any direct change to the workflow status unless the
 * previous SID is the system's. On insert of an activatable type it fills unchanged fields from
 * the default-values data source. Whenever the workflow id differs from its old value, it
 * recalculates the file's state and workflow status through the workflow API. Defaults are applied
 * before the workflow id comparison, so a default workflow id also starts that recalculation.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.CDDefaultFieldValues;
import com.evtanix.custom_fields.CDSettings;
import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPApiStateStatusInfo;
import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.List;

public class TrgWFPLinkage implements IFileTriggers.IFileTrigger{
	
	/**
	 * The names of these fields are sent to the defaults view as its normalFields list; the list
	 * includes the workflow id and status, so an inserted task can get both from defaults.
	 */
	static public IName[] defFields = new IName[]{FTFile.f_assignee_id, FTFile.f_follow_up_id, FTFile.f_issue_subtype_id, FTFile.f_wf_id, FTFile.f_status, FTFile.f_descr};
	
	/**
	 * The defaults are fetched by a view scoped to the file's parent id and its file type name,
	 * which returns rows of field name and value.
	 */
	private void setTaskDefaults(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		if (!isInsert) return;
		
		//only tasks are managed
		if (!data.getFiletype().containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) return;
		
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(data.getNotNullParentId());
		cvr.setTargetClass(CDDefaultFieldValues.class);
		cvr.addParam("fileType", data.getFiletype().getName());
		cvr.addColumn(CDDefaultFieldValues.f_name);
		cvr.addColumn(CDDefaultFieldValues.f_value);
		List<String> normalFields = new ArrayList<String>();
		for (IName n : defFields) {
			normalFields.add(n.getName());
		}
		cvr.addParam("normalFields", normalFields);
		LongListResponse llr = gen.view(cvr);
		// The value column goes through the CDSettings CLOB conversion before any cell is read.
		CDSettings.doConvertCLOBS(llr, CDDefaultFieldValues.f_value);
		for (int row=0;row<llr.getRowsNumber();row++){
			String name = (String) llr.getCell(row, CDDefaultFieldValues.f_name);
			Object value = llr.getCell(row, CDDefaultFieldValues.f_value);
			
			// A field the request already changed keeps its value, and a null or VUnknown default
			// writes nothing. For example, an insert that sets the assignee ignores an assignee
			// default but still takes a status default.
			if (data.getChangedFields().contains(name)) continue;
			if (null==value || value instanceof VUnknown ) continue;
			
			data.setFieldData(name, value);
		}
	}
	
    @Override
    public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		// This check runs first, so a rejected status change stops the trigger before defaults or
		// recalculation.
		if (data.getChangedFields().contains(TFileWorkflow.wf_status_id.getName()) && !ICurrentUser.Helper.isPreviousSystemSID()){
			throw new EFiles.EFieldMayBeModifiedBySystemOnly(TFileWorkflow.wf_status_id);
		}

		setTaskDefaults(loc, data, isInsert);
		
		Long parentId = data.getNotNullParentId();
		Long wfId = (Long) data.getFieldData(TFileWorkflow.wf_id);
		FTFile.State state = FTFile.State.fromDbValue(data.getFieldData(TFile.state));
		IWFPApi wfpApi = ApiStack.getInterface(IWFPApi.class);
		
		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		// Recalculation runs only when the new workflow id differs from the old one.
		if (!TFUtils.equals(data.getFieldData(TFileWorkflow.wf_id),data.getOldFieldData(TFileWorkflow.wf_id))) {			
			WFPWorkflow wf = wfpc.getWorkflowById(wfId);
			
			// Linking fails when the workflow's parent package is not active, and the message
			// names that package.
			TFUtils.assertTrue(((WFP)wf.ggetParent()).iisActive(), "Could not link to deactivated workflow package '"+((WFP)wf.ggetParent()).getName()+"'");
			Operation op = ApiStack.getInterface(Operation.class);
			// The state counts as changed by the user when the current operation's props contain a
			// state entry. That flag, the current state and the start datetime go into
			// calculateStateAndStatus, and both the new state and the new status id are written
			// back.
			boolean wasStateChangedByUser = null!=op.getProps().get(TFile.state.getName());
			Long start_datetime = (Long) data.getFieldData(TFileWorkflow.start_datetime);
			WFPApiStateStatusInfo si = wfpApi.calculateStateAndStatus(parentId, wf, state,  wasStateChangedByUser, start_datetime);
			data.setFieldData(TFile.state, si.getNewState().getDbValue());
			data.setFieldData(TFileWorkflow.wf_status_id, si.getNewWfpStatus().getId());
		}
		
		
	}

    @Override
    public IFileTriggers.IFTFilter getFilter() {
        return new IFileTriggers.FTFilterByFlag(32L);
    }

    @Override
    public IFileTriggers.Loc getLoc() {
        return IFileTriggers.Loc.PRE_PROCESSING;
    }
}
