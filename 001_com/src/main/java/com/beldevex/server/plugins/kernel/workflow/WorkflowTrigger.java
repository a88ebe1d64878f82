package com.beldevex.server.plugins.kernel.workflow;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.utils.Utils;

@Deprecated
public class WorkflowTrigger {
	public static void processWorkflow(IFileData data) {
		// old status
		Short oldStatus = Utils.asShort(data
				.getOldFieldData(TFile.state));

		// default status/new status
		Short newStatus = Utils.asShort(data
				.getFieldData(TFile.state));
		// Fires the task handler unless both old and new state are -1. A missing state counts
		// as -1.
		if ((null != oldStatus && (-1 != oldStatus)) || (null != newStatus && -1 != newStatus) ){
			FTFile.MyTasksHelper.triggerHandler(data);
		}
	}
}
