package com.evtanix.history;

import com.beldevex.db.test.ServerAssembledTest;
import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.plugins.kernel.fv.FVDIndex;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

/**
 * A change of a task is recorded in its history, and the task's activity feed shows it next to
 * the task's comments.
 */
public class TaskActivityTest extends ServerAssembledTest {

	public void testChangeAndCommentShownInActivity() {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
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

	/**
	 * A task created after the search index is up is fed into it, and the text search of the
	 * Index dataset finds it by a word of its description only.
	 */
	public void testTaskFoundByWordOfDescription() throws Exception {
		IFlatViewsManager fvm = ApiStack.getInterface(IFlatViewsManager.class);
		fvm.ensureInstanceExistence(SrvApiConsts.ReservedKeys.ROOT.getKey(), FVDIndex.class);
		commitAndStartTran();
		for (int i = 0; i < 300 && null == fvm.queryFlatViewInstance(SrvApiConsts.ReservedKeys.ROOT.getKey(), FVDIndex.class); i++) {
			Thread.sleep(100);
			commitAndStartTran();
		}
		long prj = createProject(getTestId(), "Search project");
		long task = createIssue(prj, "Fruit task", FTFile.f_descr.getName(), "a zebrafruit grows here");
		createIssue(prj, "Other task");
		commitAndStartTran();
		waitForEmptyQueues();

		LongListResponse found = searchIndex(prj, "zebrafruit");
		assertEquals(1, found.getRowsNumber());
		assertEquals(task, ((Number) found.getCell(0, Index.f_id)).longValue());
		assertEquals(0, searchIndex(prj, "nomatchxyz").getRowsNumber());
	}

	private LongListResponse searchIndex(long parent, String text) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(Index.class);
		cvr.setParentId(parent);
		cvr.addColumn(Index.f_id);
		WhereExpr.TextFieldsQuery q = new WhereExpr.TextFieldsQuery();
		q.setQuery(text);
		cvr.getWhereExprs().add(q);
		// no inner-file filtering, the number as a JSON body brings it
		cvr.getArgs().add(Long.valueOf(0));
		return ApiStack.getInterface(IFileApi.IGeneral.class).view(cvr);
	}
}
