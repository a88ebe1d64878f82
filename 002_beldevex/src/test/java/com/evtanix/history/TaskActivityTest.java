package com.evtanix.history;

import com.beldevex.db.test.ServerAssembledTest;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * A change of a task is recorded in its history, and the task's activity feed shows it next to
 * the task's comments.
 */
public class TaskActivityTest extends ServerAssembledTest {

	public void testChangeAndCommentShownInActivity() {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		long prj = createProject(getTestId(), "History project");
		long task = createIssue(prj, "Old name");
		commitAndStartTran();
		gen.updateFile(task, FTFile.f_name, "New name");
		long comment = gen.createFile(task, FTComment.class, FTFile.f_descr.getName(), "a remark");
		commitAndStartTran();
		waitForEmptyQueues();

		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDHistTaskActivity.class);
		cvr.setParentId(task);
		cvr.addColumn(CDHistTaskActivity.f_op_id);
		cvr.addColumn(CDHistTaskActivity.f_file_id);
		cvr.addColumn(CDHistTaskActivity.f_json_fields);
		LongListResponse llr = gen.view(cvr);

		boolean renameSeen = false;
		boolean commentSeen = false;
		for (int row = 0; row < llr.getRowsNumber(); row++) {
			String json = (String) llr.getCell(row, CDHistTaskActivity.f_json_fields);
			if (null != json && json.contains("New name") && json.contains("Old name"))
				renameSeen = true;
			Object fileId = llr.getCell(row, CDHistTaskActivity.f_file_id);
			if (null != fileId && ((Number) fileId).longValue() == comment)
				commentSeen = true;
		}
		assertTrue("rename not in activity", renameSeen);
		assertTrue("comment not in activity", commentSeen);
	}
}
