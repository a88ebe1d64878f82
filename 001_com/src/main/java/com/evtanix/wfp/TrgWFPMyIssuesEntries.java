/*
 * After the flush, this rebuilds the "my issues" entries of a workflow-linked file. The workflow
 * API clears the existing entries and returns the previous set. When the file has a workflow
 * status, entries are regenerated for that status, with the previous set passed along for
 * comparison. A file without a status ends with no entries.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPApi;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class TrgWFPMyIssuesEntries implements IFileTriggers.IFileTrigger{
	
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		Long issueId = (Long) data.getFieldData(TFile.id);
		IWFPApi wApi = ApiStack.getInterface(IWFPApi.class);
		
		//clear and save my issue entries before change for comparison
		TMyIssuesEntries.PrevMIE prevEntries = wApi.clearMyIssuesRecords(issueId);
		
		//calc
		Long statusId = (Long) data.getFieldData(TFileWorkflow.wf_status_id);
		Long wfId = (Long) data.getFieldData(TFileWorkflow.wf_id);
		if (null != statusId) {
			IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
			// The status is looked up inside the file's workflow, so the workflow id must resolve
			// whenever a status id is present.
			WFPWorkflow wf = wCache.getWorkflowById(wfId);
			WFPStatus status = wCache.getStatusById(wf, statusId);
			wApi.generateMyIssuesRecords(prevEntries, issueId, status);
		}
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(32L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.POST_FLUSH;
	}
}
