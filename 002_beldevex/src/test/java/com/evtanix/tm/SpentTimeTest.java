package com.evtanix.tm;

import com.beldevex.db.test.ServerAssembledTest;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * Spent time entered on a task is added to the task and summed by the time dataset; a time
 * interval must end after it starts.
 */
public class SpentTimeTest extends ServerAssembledTest {

	private IFileApi.IGeneral gen() {
		return ApiStack.getInterface(IFileApi.IGeneral.class);
	}

	private long spend(long task, int minutes, int date, Object... more) {
		Object[] fields = new Object[4 + more.length];
		fields[0] = FTTMSpentTime.f_spent_minutes.getName();
		fields[1] = minutes;
		fields[2] = FTTMSpentTime.f_spent_date.getName();
		fields[3] = date;
		System.arraycopy(more, 0, fields, 4, more.length);
		return gen().createFile(task, FTTMSpentTime.class, fields);
	}

	public void testSpentTimeIsSummed() {
		long prj = createProject(getTestId(), "Time project");
		long task = createIssue(prj, "Timed task");
		spend(task, 30, 20250303);
		spend(task, 45, 20250304);
		assertEquals(75, ((Number) gen().getFileFields(task, FTFile.f_spent)[0]).intValue());

		commitAndStartTran();
		waitForEmptyQueues();
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDTMSpentTime.class);
		cvr.setParentId(prj);
		cvr.addColumn(CDTMSpentTime.f_spent_minutes);
		cvr.addColumn(CDTMSpentTime.f_task_id);
		cvr.addColumn(CDTMSpentTime.f_spent_day);
		LongListResponse llr = gen().view(cvr);
		int sum = 0;
		for (int row = 0; row < llr.getRowsNumber(); row++) {
			assertEquals(task, ((Number) llr.getCell(row, CDTMSpentTime.f_task_id)).longValue());
			sum += ((Number) llr.getCell(row, CDTMSpentTime.f_spent_minutes)).intValue();
		}
		assertEquals(2, llr.getRowsNumber());
		assertEquals(75, sum);
	}

	public void testIntervalMustEndAfterStart() {
		long prj = createProject(getTestId(), "Time project");
		long task = createIssue(prj, "Timed task");
		long spent = spend(task, 60, 20250303, FTTMSpentTime.f_spent_interval_start.getName(), 540,
				FTTMSpentTime.f_spent_interval_end.getName(), 600);
		try {
			spend(task, 60, 20250303, FTTMSpentTime.f_spent_interval_start.getName(), 600,
					FTTMSpentTime.f_spent_interval_end.getName(), 540);
			fail("interval ending before its start stored");
		} catch (RuntimeException e) {
			assertEndBeforeStartRefused(e);
		}
		try {
			gen().updateFile(spent, FTTMSpentTime.f_spent_interval_end, 500);
			fail("interval end moved before its start stored");
		} catch (RuntimeException e) {
			assertEndBeforeStartRefused(e);
		}
		// the services stop only once the test's changes are committed
		commitAndStartTran();
	}

	private static void assertEndBeforeStartRefused(RuntimeException e) {
		StringBuilder m = new StringBuilder();
		for (Throwable t = e; null != t; t = t.getCause())
			m.append(t.getMessage());
		assertTrue(m.toString(), m.toString().contains("must be more than"));
	}
}
