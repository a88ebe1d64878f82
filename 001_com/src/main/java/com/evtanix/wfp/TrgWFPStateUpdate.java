/*
 * Before the file is processed, on updates where only the state changed, this sets the workflow
 * status to the one that the file's workflow defines for the new state. Inserts, changes to the
 * workflow id or status, and files without a workflow id return early. The linkage trigger covers
 * inserts and workflow changes.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPStateHelper;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class TrgWFPStateUpdate implements IFileTriggers.IFileTrigger{
	
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		//skip if state was not change
		if (!data.getChangedFields().contains(TFile.state.getName())) return;
		
		//skip if TFileWorkflow's fields were updated
		if (data.getChangedFields().contains(TFileWorkflow.wf_id.getName())) return;
		if (data.getChangedFields().contains(TFileWorkflow.wf_status_id.getName())) return;		
		
		//skip insert (insert is handled in TrgWFPLinkage)
		if (isInsert) return;
		
		//skip non-issue files
		Long wfId = (Long) data.getFieldData(TFileWorkflow.wf_id);
		if (null==wfId) return;
		
		//recalc status
		FTFile.State state = FTFile.State.fromDbValue(data.getFieldData(TFile.state));
		IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
		// The helper is chosen from the state and then asked for the matching status within the
		// file's workflow.
		WFPStateHelper h = WFPStateHelper.getHelperFromState(state);
		WFPWorkflow wf = wfpc.getWorkflowById(wfId);
		WFPStatus status = h.getStatus(wf);
		//make sure status for state is defined
		if (null==status) throw new EWfpStatusForStateNotDefined((Long)data.getFieldData(TFile.id),(String)data.getFieldData(TFile.name),state);
		data.setFieldData(TFileWorkflow.wf_status_id, h.getStatus(wf).getId());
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
