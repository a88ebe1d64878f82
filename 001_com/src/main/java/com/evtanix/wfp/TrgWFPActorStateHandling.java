/*
 * Keeps a file's workflow actor state derived from its workflow status before flush. A direct
 * change to actor_state is rejected. Whenever wf_status_id changes, the workflow and status are
 * looked up in the workflow cache and the matching actor state is written into the same pending
 * data.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.EWfpActorStateFieldMayNotBeChanged;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.api.WFPStateHelper;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;

public class TrgWFPActorStateHandling implements IFileTriggers.IFileTrigger {
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		// This check runs before the status branch, so a change set touching both actor_state and
		// wf_status_id fails instead of having its actor_state overwritten.
		if(data.getChangedFields().contains(TFileWorkflow.actor_state.getName())){
			throw new EWfpActorStateFieldMayNotBeChanged();
		}
		if(data.getChangedFields().contains(TFileWorkflow.wf_status_id.getName())){
			Long wfId = (Long) data.getFieldData(TFileWorkflow.wf_id);
			Long wfStatusId = (Long) data.getFieldData(TFileWorkflow.wf_status_id);
			IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
			WFPWorkflow wf = wCache.getWorkflowById(wfId);
			// The status is resolved within the file's own workflow, so wf_id must name a workflow
			// the cache knows.
			WFPStatus currentStatus = wCache.getStatusById(wf, wfStatusId);
			FTFile.ActorState as = WFPStateHelper.getActorStateFromStatus(currentStatus);
			// A status that maps to no actor state stores null, clearing any earlier value.
			data.setFieldData(TFileWorkflow.actor_state, null==as ? null : as.getDbValue());
		}
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(32L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.PRE_FLUSH;
	}
}
