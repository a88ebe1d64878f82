/*
 * Recurring-task handler for a file id that runs as the system user and does nothing when the file
 * has no workflow status or its workflow is active. Otherwise a missed run writes start_datetime
 * back with its own current value, and a normal run sets the file state to OPEN. A runtime failure
 * is logged and added to the file as a comment.
 */
package com.evtanix.recurring;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.recurring.IPKEPRecurringTask;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

public class ExFileRecurring implements IPKEPRecurringTask{

	@Override
	public void processTask(long id, long taskStartTime, long lastFiredTaskTime, boolean isMissed) {
		// The finally block pops the user pushed here, so the early returns also restore the
		// previous user.
		ICurrentUser.Helper.pushSystem();
		try {
			IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
			IWFPCache.WfStatus ws = wCache.queryWfStatus(id);
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);

			if (null == ws) return;
			if (ws.status.getState().isActive()) return;
			
			try {
				if (isMissed) {
					Long startDateTime = (Long)gen.getFileFields(id, TFileWorkflow.start_datetime)[0];
					gen.updateFile(id, TFileWorkflow.start_datetime, startDateTime);
				} else {
					gen.updateFile(id, TFile.state, FTFile.State.OPEN.getDbValue());
				}
			}
			catch (RuntimeException e) {
				ApiAlgs.getLog(this).error(e);
				try {
					// If adding the error comment also fails, that second exception is swallowed
					// so the user is still popped.
					gen.createFile(id, FTComment.class, TFile.descr, e.getMessage());
				}
				catch (Throwable e1) {
				}
			}
		} finally {
			ICurrentUser.Helper.popUser();
		}

	}

}
