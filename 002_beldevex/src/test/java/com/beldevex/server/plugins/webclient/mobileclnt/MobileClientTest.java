package com.beldevex.server.plugins.webclient.mobileclnt;

import com.beldevex.db.test.QuickServerAdminTestCase;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.webclient.CDMobileClient;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.PKJsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The mobile client's calls through CDMobileClient: login, synchronisation, creation of issues
 * and comments, modification of issues.
 */
public class MobileClientTest extends QuickServerAdminTestCase {

	/** Calls a mobile function as the client does and returns its JSON result as maps. */
	private Object call(Object... args) {
		CollectionViewRequest req = new CollectionViewRequest();
		req.setScheme(DEFAULT_AUTH_SCHEME);
		req.setTarget(CDMobileClient.class.getName());
		req.setColumns(Arrays.asList(new String[]{CDMobileClient.f_result.getName()}));
		req.setParentId(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());
		req.getArgs().addAll(Arrays.asList(args));
		LongListResponse res = (LongListResponse) new CollectionViewRequestHandler().execute(req);
		return new PKJsonParser().parse((String) res.getCell(0, 0));
	}

	public void testLoginAndSync() {
		Map login = (Map) call("login:1", "en");
		assertTrue(((String) login.get("sessionId")).length() > 0);
		assertEquals(SrvApiConsts.ReservedKeys.ADMIN.getKey(), ((Number) login.get("userId")).longValue());
		assertNotNull(login.get("serverName"));

		createProject(getTestId(), "Mobile project");
		Map sync = (Map) call("sync:1", "en", null, null, null);
		Map projects = (Map) sync.get("p");
		Map workingSets = (Map) sync.get("w");
		Map issues = (Map) sync.get("i");
		assertNotNull(projects.get("digest"));

		// the same digests again: nothing changed, nothing sent
		Map again = (Map) call("sync:1", "en", workingSets.get("digest"), issues.get("digest"), projects.get("digest"));
		assertNull(again.get("w"));
		assertNull(again.get("i"));
		assertNull(again.get("p"));
	}

	public void testCreateAndModifyIssues() {
		long prj = createProject(getTestId(), "Mobile project");
		String issues = "[{\"id\":1,\"name\":\"From phone\",\"fId\":" + prj + ",\"pri\":3},{\"id\":2,\"name\":\"No folder\"}]";
		String comments = "[{\"id\":7,\"tId\":1,\"ns\":true,\"des\":\"first comment\"}]";
		Map created = (Map) call("create:1", "en", issues, comments);
		List taskRes = (List) created.get("taskRes");
		List commentRes = (List) created.get("commentRes");
		assertEquals(2, taskRes.size());
		long taskId = ((Number) taskRes.get(0)).longValue();
		assertEquals("From phone", gen.getName(taskId));
		// an issue without folder gets its error text
		assertTrue(taskRes.get(1) instanceof String);
		long commentId = ((Number) commentRes.get(0)).longValue();
		assertEquals(taskId, gen.getParentsInfo(commentId).getParentFileId());

		List modified = (List) call("modification:1", "en", "[{\"id\":" + taskId + ",\"name\":\"Renamed on phone\",\"pri\":1}]");
		assertEquals(taskId, ((Number) modified.get(0)).longValue());
		assertEquals("Renamed on phone", gen.getName(taskId));
		assertEquals(1, ((Number) gen.getFileFields(taskId, FTFile.f_severity)[0]).intValue());
	}

	/** An issue whose description comes as null is created without one. */
	public void testIssueWithNullDescription() {
		long prj = createProject(getTestId(), "Mobile project");
		Map created = (Map) call("create:1", "en", "[{\"id\":1,\"name\":\"No text\",\"fId\":" + prj + ",\"des\":null}]", null);
		long taskId = ((Number) ((List) created.get("taskRes")).get(0)).longValue();
		assertEquals("No text", gen.getName(taskId));
	}
}
