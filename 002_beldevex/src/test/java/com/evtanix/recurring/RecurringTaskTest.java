package com.evtanix.recurring;

import com.beldevex.db.test.QuickServerAdminTestCase;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.recurring.PKEPRecurringTasks;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;

/**
 * A task that is not yet started gets a recurrence at its start time; when it fires the task is
 * opened, a run missed while the server was down only reschedules it.
 */
public class RecurringTaskTest extends QuickServerAdminTestCase {

	private static final long HOUR = 3600 * 1000L;

	private PKEPRecurringTasks tasks() {
		return getServer().getExtensionPoint(PKEPRecurringTasks.class);
	}

	private FTFile.State state(long task) {
		return FTFile.State.fromDbValue(gen.getFileFields(task, TFile.state)[0]);
	}

	public void testTaskOpensWhenItsTimeComes() {
		long start = System.currentTimeMillis() + HOUR;
		long prj = createProject(getTestId(), "Recurring project");
		long task = createIssue(prj, "Later task", TFileWorkflow.start_datetime.getName(), start);
		assertEquals(FTFile.State.NOT_STARTED, state(task));

		assertEquals(0, tasks().fireDueTasks(start - 1));
		assertEquals(FTFile.State.NOT_STARTED, state(task));
		assertEquals(1, tasks().fireDueTasks(start + 1));
		assertEquals(FTFile.State.OPEN, state(task));
	}

	public void testStartMovedIntoThePastDropsTheTask() {
		long start = System.currentTimeMillis() + HOUR;
		long prj = createProject(getTestId(), "Recurring project");
		long task = createIssue(prj, "Later task", TFileWorkflow.start_datetime.getName(), start);
		gen.updateFile(task, TFileWorkflow.start_datetime, start - 2 * HOUR);

		assertEquals(0, tasks().fireDueTasks(start + 1));
		assertEquals(FTFile.State.NOT_STARTED, state(task));
	}

	public void testMissedRunDoesNotOpenTask() {
		long start = System.currentTimeMillis() + HOUR;
		long prj = createProject(getTestId(), "Recurring project");
		long task = createIssue(prj, "Later task", TFileWorkflow.start_datetime.getName(), start);
		// the server came up only after the task was due
		tasks().setInitTime(start + HOUR);
		try {
			assertEquals(1, tasks().fireDueTasks(start + HOUR));
		} finally {
			tasks().setInitTime(System.currentTimeMillis());
		}
		assertEquals(FTFile.State.NOT_STARTED, state(task));
		assertEquals(start, ((Number) gen.getFileFields(task, TFileWorkflow.start_datetime)[0]).longValue());
	}
}
