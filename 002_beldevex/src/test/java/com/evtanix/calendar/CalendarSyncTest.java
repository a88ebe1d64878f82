package com.evtanix.calendar;

import com.beldevex.db.test.ServerAssembledTest;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.stubs.LocalServicesPlugin;
import com.beldevex.utils.ApiStack;
import com.evtanix.wfp.CDWfpTransition;

import java.util.Map;

/**
 * The calendar service puts a task's dates into the calendar named by its project, keeps them in
 * step and takes them out when the task is closed; the calendar is the in-memory stand-in of
 * Google Calendar.
 */
public class CalendarSyncTest extends ServerAssembledTest {

	private static final String CAL = "team@calendar.local";
	private final LocalServicesPlugin m_stubs = new LocalServicesPlugin(new String[]{CAL});

	public CalendarSyncTest() {
		addPlugin(m_stubs);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		getSrvApiEmu().setGapiPrivateKeyFile("/stubs/gapi-service-account.p12");
	}

	private void sync() {
		commitAndStartTran();
		waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey());
		waitForEmptyQueue(SrvApiConsts.ReservedKeys.SRV_CALENDAR_SERVICE.getKey());
	}

	private ICalendar.EventContent eventAt(long time) {
		for (ICalendar.EventContent ev : m_stubs.getCalendar().getEvents(CAL).values())
			if (ev.getStartTime().getTime() == time)
				return ev;
		return null;
	}

	public void testTaskDatesFollowedInCalendar() {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		// started yesterday, so the task is in execution
		long start = System.currentTimeMillis() / 1000 * 1000 - 24 * 3600 * 1000L;
		long due = start + 3 * 24 * 3600 * 1000L;
		long prj = createProject(getTestId(), "Calendar project");
		long task = createIssue(prj, "Dated task", TFileWorkflow.start_datetime.getName(), start,
				TFileWorkflow.due_datetime.getName(), due);
		gen.updateFile(prj, FTFile.f_calendar_gapi_id, CAL);
		sync();

		assertEquals(2, m_stubs.getCalendar().getEvents(CAL).size());
		assertEquals("Dated task", eventAt(start).m_header);
		assertEquals("Dated task", eventAt(due).m_header);

		long later = due + 24 * 3600 * 1000L;
		gen.updateFile(task, TFileWorkflow.due_datetime, later);
		sync();

		Map<String, ICalendar.EventContent> events = m_stubs.getCalendar().getEvents(CAL);
		assertEquals(2, events.size());
		assertNull(eventAt(due));
		assertNotNull(eventAt(later));

		// done without a responsible person closes the task: it leaves the calendar
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDWfpTransition.class);
		cvr.setParentId(task);
		cvr.addColumn(CDWfpTransition.f_result);
		cvr.getArgs().add(CDWfpTransition.OP_TRANSITION);
		cvr.getArgs().add("Execution_Completed_NoResponsible");
		cvr.getArgs().add("finished");
		gen.view(cvr);
		sync();

		assertTrue(m_stubs.getCalendar().getEvents(CAL).isEmpty());
	}
}
