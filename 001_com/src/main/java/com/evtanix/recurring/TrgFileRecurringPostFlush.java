package com.evtanix.recurring;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.recurring.PKEPRecurringTasks;
import com.beldevex.server.plugins.kernel.recurring.RTPeriod;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;
import com.beldevex.utils.TFUtils;

import org.joda.time.DateTimeZone;

/**
 * After a flush, keeps the file's ExFileRecurring task in step with its workflow state, start time
 * and period fields.
 */
public class TrgFileRecurringPostFlush implements IFileTriggers.IFileTrigger {

	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
		Long id = data.getId();
		IWFPCache.WfStatus ws = wCache.queryWfStatus(id);
		Class extClass = ExFileRecurring.class;
		/**
		 * 1. if there is no wf-state means it is initial file creation call.
		 * 2.1 When file is inserted into DB 1st time and trigger called 2nd time. 
		 *     We add recurrence task only if task isn't active
		 * 2.2 If file is updated and trigger called 2nd time
		 * 		2.2.1 Apply recurrence for active wf and delete task.
		 * 		2.2.2 modify task's schedule && change last task's-execution time for task 
		 */
		if (null == ws)
			return;

		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		PKEPRecurringTasks rts = (PKEPRecurringTasks) srv.getExtensionPoint(PKEPRecurringTasks.class);
		
		// An active workflow never keeps a recurring task.
		if (ws.status.getState().isActive()) {
			rts.deleteTask(id, extClass);
			return;
		}
		
		RTPeriod period = RTPeriod.fromDbValue(data.getFieldData(TFilePeriod.period));

		Long startTime = (Long) data.getFieldData(TFileWorkflow.start_datetime);
		if (null == startTime) return; //We need start_datatime to setup recurring task

		Long current = ITime.ITimeHelper.currentTimeMillis();
		FTFile.State state = FTFile.State.fromDbValue(data.getFieldData(FTFile.f_status));
		// With no period this is a one-shot task at startTime. A closed file, or a start moved into
		// the past, loses its task; a task already due is left to fire.
		if (null == period) {
			if (FTFile.State.CLOSED.equals(state) || (current > startTime && data.wasChanged(TFileWorkflow.start_datetime))) {
				rts.deleteTask(id, extClass);
				return;
			}
			if (current > startTime) return;
			rts.createOrUpdateTask(id, extClass, startTime);
			return;
		}
		
		// When period_enabled is not 1 the trigger returns without deleting an existing task.
		if (!TFUtils.equals(1, data.getFieldData(TFilePeriod.period_enabled)))
			return;

		String tzString = (String) data.getFieldData(TFilePeriod.period_timezone);
		// A null time zone also leaves any existing task unchanged.
		if (null == tzString)
			return;
		// Joda throws IllegalArgumentException for an unknown zone id. The id returned by getID is
		// the one stored with the task.
		DateTimeZone tz = DateTimeZone.forID(tzString);
		rts.createOrUpdateTask(id, extClass, startTime, period, current, tz.getID());
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		// Same flag filter as TrgFileRecurringPreProcessing, so both triggers run for the same
		// files.
		return new IFileTriggers.FTFilterByFlag(32L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.POST_FLUSH;
	}

}
