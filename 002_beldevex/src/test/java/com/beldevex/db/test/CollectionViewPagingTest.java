package com.beldevex.db.test;

import com.beldevex.server.plugins.kernel.CollectionViewBatchRequestHandler;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.ff.LFileName;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.soap.CollectionViewBatchRequest;
import com.beldevex.server.soap.CollectionViewBatchResponse;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection view is ordered by the database and windowed by startFrom and limit.
 */
public class CollectionViewPagingTest extends QuickServerAdminTestCase {

	public void testOrderAndWindow() {
		long p = getTestId();
		for (String n : new String[] { "b", "d", "a", "c" })
			createFileT(p, FTFolder.class, n);
		LongListResponse r = collectionViewRequest(p, null, FTFolder.class.getName(), new String[] { "name" }, null,
				new String[] { "name" }, 1, 2);
		assertEquals(Arrays.asList((Object) "b", "c"), r.values());

		List<Object> desc = new ArrayList<Object>();
		desc.add(new CollectionViewRequest.DescField("name"));
		r = collectionViewRequest(p, null, FTFolder.class.getName(), new String[] { "name" }, null, null, desc, 3, 0);
		assertEquals(Arrays.asList((Object) "a"), r.values());
	}

	/** The outline tells its records apart by level, though the caller asks no level column. */
	public void testOutlineWithoutLevelColumn() {
		long prj = createProject(getTestId());
		createIssue(prj, "t1");
		createIssue(prj, "t2");
		LongListResponse r = collectionViewRequest(prj, null, CDOutline.class.getName(), new String[] { "name" }, null,
				new String[] { "name" });
		assertEquals(Arrays.asList((Object) "t1", "t2"), r.values());
	}

	/** An order naming a field function's result is applied to the computed values. */
	public void testOrderByFunctionResult() {
		long prj = createProject(getTestId());
		createIssue(prj, "t1", "assignee_id", createUser("zed", "pwd", "zed@mail.local"));
		createIssue(prj, "t2", "assignee_id", createUser("amy", "pwd", "amy@mail.local"));
		LongListResponse r = collectionViewRequest(prj, null, CDOutline.class.getName(), new String[] { "name" },
				new FieldFunctionRequest[] { new FieldFunctionRequest(CDOutline.f_assignee_id, LFileName.class, "assignee_name") },
				null, new String[] { "assignee_name" }, 0, 0);
		assertEquals(Arrays.asList((Object) "t2", "amy", "t1", "zed"), r.values());
	}

	/** A batch given no time limit, as NodesReader sends for a copy or a tree, answers every view. */
	public void testBatchWithoutTimeLimit() {
		long p = getTestId();
		createFileT(p, FTFolder.class, "a");
		CollectionViewBatchRequest batch = new CollectionViewBatchRequest();
		batch.setScheme(DEFAULT_AUTH_SCHEME);
		for (int i = 0; i < 2; i++) {
			CollectionViewRequest r = new CollectionViewRequest(FTFolder.class, p);
			r.addColumn("name");
			batch.getRequests().add(r);
		}
		CollectionViewBatchResponse res = (CollectionViewBatchResponse) new CollectionViewBatchRequestHandler().execute(batch);
		assertEquals(Arrays.asList((Object) "a"), res.getResponses().get(1).values());
	}
}
