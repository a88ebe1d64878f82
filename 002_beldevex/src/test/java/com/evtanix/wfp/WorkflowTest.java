package com.evtanix.wfp;

import com.beldevex.db.test.QuickServerAdminTestCase;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.evtanix.utils.SimpleAutoMs;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPWorkflow;

/**
 * Workflow transitions of a task through the default workflow package, and the check of a
 * package when it is saved.
 */
public class WorkflowTest extends QuickServerAdminTestCase {

	private LongListResponse transition(long task, Object... args) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDWfpTransition.class);
		cvr.setParentId(task);
		cvr.addColumn(CDWfpTransition.f_result);
		for (Object a : args)
			cvr.getArgs().add(a);
		return gen.view(cvr);
	}

	private String statusKey(long task) {
		Object[] f = gen.getFileFields(task, TFileWorkflow.wf_id, TFileWorkflow.wf_status_id);
		IWFPCache cache = ApiStack.getInterface(IWFPCache.class);
		WFPWorkflow wf = cache.getWorkflowById((Long) f[0]);
		return cache.getStatusById(wf, (Long) f[1]).getKey();
	}

	private FTFile.State state(long task) {
		return FTFile.State.fromDbValue(gen.getFileFields(task, TFile.state)[0]);
	}

	/** Text of the exception and of its causes. */
	private static String messages(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (; null != t; t = t.getCause())
			sb.append(t.getMessage()).append('\n');
		return sb.toString();
	}

	public void testTransitionMovesTaskThroughStatuses() {
		long prj = createProject(getTestId(), "Workflow project");
		long task = createIssue(prj, "Task");
		assertEquals(DefaultWFP.STATUS_EXECUTION_KEY, statusKey(task));
		assertEquals(FTFile.State.OPEN, state(task));

		// no responsible person: "done" closes the task at once
		transition(task, CDWfpTransition.OP_TRANSITION, "Execution_Completed_NoResponsible", "finished");
		assertEquals(DefaultWFP.STATUS_COMPLETED_KEY, statusKey(task));
		assertEquals(FTFile.State.CLOSED, state(task));

		transition(task, CDWfpTransition.OP_TRANSITION, "Completed_Execution_Reopen", "once more");
		assertEquals(DefaultWFP.STATUS_EXECUTION_KEY, statusKey(task));
		assertEquals(FTFile.State.OPEN, state(task));
	}

	public void testRefusedTransitionIsReportedAsTransition() {
		long prj = createProject(getTestId(), "Workflow project");
		long task = createIssue(prj, "Task");
		try {
			// needs a responsible person, the task has none
			transition(task, CDWfpTransition.OP_TRANSITION, DefaultWFP.TRANSITION_Execution_Approval_NeedApproval);
			fail("transition allowed");
		} catch (RuntimeException e) {
			String m = messages(e);
			assertTrue(m, m.contains("Transition " + DefaultWFP.TRANSITION_Execution_Approval_NeedApproval + " is not allowed"));
		}
		assertEquals(DefaultWFP.STATUS_EXECUTION_KEY, statusKey(task));
	}

	public void testTransitionNeedsComment() {
		long prj = createProject(getTestId(), "Workflow project");
		long task = createIssue(prj, "Task");
		try {
			transition(task, CDWfpTransition.OP_TRANSITION, DefaultWFP.TRANSITION_Execution_Unclear_Unclear);
			fail("transition without comment");
		} catch (RuntimeException e) {
			assertTrue(messages(e), messages(e).contains("comment"));
		}
		transition(task, CDWfpTransition.OP_TRANSITION, DefaultWFP.TRANSITION_Execution_Unclear_Unclear, "what is meant?");
		assertEquals(DefaultWFP.STATUS_UNCLEAR_KEY, statusKey(task));
		assertEquals(FTFile.State.WAITING, state(task));
	}

	public void testEmergencyTransitionJumpsToStatus() {
		long prj = createProject(getTestId(), "Workflow project");
		long task = createIssue(prj, "Task");
		transition(task, CDWfpTransition.OP_E_TRANSITION, DefaultWFP.STATUS_APPROVAL_KEY);
		assertEquals(DefaultWFP.STATUS_APPROVAL_KEY, statusKey(task));
	}

	public void testAutoMilestoneIsTheOpenRelease() {
		long prj = createProject(getTestId(), "Workflow project");
		long ms = gen.createFile(gen.createFile(prj, FTMilestones.class, TFile.name, "Milestones"), FTMilestone.class, TFile.name, "4.1");
		long task = createIssue(prj, "Task", FTFile.f_severity.getName(), SimpleAutoMs.SEVERITY_NORMAL);
		assertEquals(Long.valueOf(ms), SimpleAutoMs.processSubtasks(task, null));
	}

	public void testPackageWithDanglingReferenceIsRefused() {
		WFP wfp = new DefaultWFP().generateWFPDefault();
		wfp.getIcons().clear();
		try {
			gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTWorkflowPackage.class,
					TFile.name, "Broken package", TFileKey.key, "test.BrokenWFP",
					FTWorkflowPackage.wf_data, StringSerializer.Object2JSON(wfp));
			fail("package without icons stored");
		} catch (RuntimeException e) {
			assertTrue(messages(e), messages(e).contains("Map \"icons\" does not have key \"icon1\""));
		}
	}
}
