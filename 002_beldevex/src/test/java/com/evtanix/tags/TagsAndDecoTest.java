package com.evtanix.tags;

import com.beldevex.db.test.QuickServerAdminTestCase;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTTag;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.FieldFunctionRequest;
import com.beldevex.server.soap.LongListResponse;
import com.evtanix.deco.CDDecoTaskContext;

import java.util.Arrays;

/**
 * Tag names shown for a task's tag ids, and the context of a task through its supertask link.
 */
public class TagsAndDecoTest extends QuickServerAdminTestCase {

	public void testTagNamesOfTask() {
		long prj = createProject(getTestId(), "Tags project");
		long red = gen.createFile(prj, FTTag.class, FTFile.f_name.getName(), "Red", TFileKey.key.getName(), "red");
		long blue = gen.createFile(prj, FTTag.class, FTFile.f_name.getName(), "Blue", TFileKey.key.getName(), "blue");
		long task = createIssue(prj, "Tagged task");
		gen.updateFile(task, FTFile.f_tags, Arrays.asList(red, blue));

		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(FTIssue.class);
		cvr.setParentId(prj);
		cvr.addColumn(FTFile.f_id);
		cvr.getFunctions().add(new FieldFunctionRequest(FTFile.f_tags, TagsData.class, "tag_names"));
		LongListResponse llr = gen.view(cvr);
		assertEquals(1, llr.getRowsNumber());
		assertEquals("Red, Blue", llr.getCell(0, "tag_names"));
	}

	public void testContextFollowsSupertask() {
		long prj = createProject(getTestId(), "Deco project");
		long main = createIssue(prj, "Main task");
		long part = createIssue(prj, "Part task", FTFile.f_supertask_id.getName(), main);

		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setTargetClass(CDDecoTaskContext.class);
		cvr.setParentId(part);
		cvr.addColumn(CDDecoTaskContext.f_file_id);
		LongListResponse llr = gen.view(cvr);
		assertEquals(2, llr.getRowsNumber());
		assertEquals(part, ((Number) llr.getCell(0, CDDecoTaskContext.f_file_id)).longValue());
		assertEquals(main, ((Number) llr.getCell(1, CDDecoTaskContext.f_file_id)).longValue());
	}
}
