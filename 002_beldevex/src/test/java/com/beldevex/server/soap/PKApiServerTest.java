package com.beldevex.server.soap;

import static com.beldevex.soap.SoapCalls.json;
import static com.beldevex.soap.SoapCalls.soap;
import static com.beldevex.soap.SoapCalls.text;

import org.w3c.dom.Document;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.soap.RequestHandler;
import com.beldevex.stubs.LocalServicesPlugin;
import com.beldevex.utils.ApiStack;

/**
 * The SOAP API of a running server, called as a client calls it (SOAP XML and JSON bodies
 * through PKApi's request handler): login, insert and select, refused while the user has SOAP off.
 */
public class PKApiServerTest extends QuickServerTest {
	private RequestHandler m_handler;
	private final LocalServicesPlugin m_stubs = new LocalServicesPlugin(new String[0]);

	public PKApiServerTest() {
		addPlugin(m_stubs);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		PKApi api = new PKApi();
		api.setServer(getServer());
		api.initSoapDescription();
		m_handler = new RequestHandler(api.m_gen, api.m_desc, new RequestHandler.ReflectServiceInvoker(api));
	}

	private static final String LOGIN = "<tns:login><arg0>Admin</arg0><arg1></arg1></tns:login>";

	public void testSoapLoginInsertAndSelect() throws Exception {
		long parent = getTestId();
		updateFileField(SrvApiConsts.ReservedKeys.ADMIN.getKey(), TUser.soap_enabled.getName(), 1);
		commitAndStartTran();

		Document login = soap(m_handler, LOGIN);
		String session = text(login, "return");
		assertNull(text(login, "faultstring"), text(login, "faultstring"));
		assertNotNull(session);

		String res = json(m_handler, "{\"method\":\"insert\",\"params\":[\"" + session + "\"," + parent + ",\""
				+ FTFolder.class.getName() + "\",[\"" + TFile.name.getName() + "\"],[\"soap f\\u00f6lder\"]]}");
		assertTrue(res, res.matches("\\{\"result\":\\d+\\}"));
		long id = Long.parseLong(res.replaceAll("\\D", ""));

		Document sel = soap(m_handler, "<tns:select><arg0>" + session + "</arg0><arg1><fields><item>" + TFile.name.getName()
				+ "</item></fields><filetype>" + FTFolder.class.getName() + "</filetype><parentId>" + parent
				+ "</parentId></arg1></tns:select>");
		assertNull(text(sel, "faultstring"), text(sel, "faultstring"));
		assertEquals(TFile.name.getName(), text(sel, "colNames"));
		assertEquals("soap f\u00f6lder", text(sel, "values"));

		commitAndStartTran();
		ICurrentUser.Helper.pushSystem();
		try {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			assertEquals(parent, gen.queryParentsInfo(id).getParentFileId());
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}

	/**
	 * JSON gives every whole number as a Long: each value takes the type of its field, the
	 * reference user_id a Long, the SMALLINT access_level an Integer (its trigger casts it).
	 */
	public void testJsonNumbersTakeTheTypesOfTheirFields() throws Exception {
		long user = createUser("jsonmember", "pwd1");
		long project;
		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
		try {
			project = createProject(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), "json project");
		} finally {
			ICurrentUser.Helper.popUser();
		}
		updateFileField(SrvApiConsts.ReservedKeys.ADMIN.getKey(), TUser.soap_enabled.getName(), 1);
		commitAndStartTran();
		String session = text(soap(m_handler, LOGIN), "return");

		String res = json(m_handler, "{\"method\":\"insert\",\"params\":[\"" + session + "\"," + project + ",\""
				+ FTUserToProject.class.getName() + "\",[\"user_id\",\"group_id\",\"access_level\"],[" + user + ","
				+ SrvApiConsts.Groups.Manager.id + ",0]]}");

		assertTrue(res, res.matches("\\{\"result\":\\d+\\}"));
		assertEquals(Integer.valueOf(0), getFileFields(Long.parseLong(res.replaceAll("\\D", "")), "access_level")[0]);
	}

	public void testSoapIsRefusedWhileTheUserHasItOff() throws Exception {
		updateFileField(SrvApiConsts.ReservedKeys.ADMIN.getKey(), TUser.soap_enabled.getName(), 0);
		commitAndStartTran();

		Document sel = soap(m_handler, "<tns:select><arg0>" + text(soap(m_handler, LOGIN), "return") + "</arg0><arg1><filetype>"
				+ FTFolder.class.getName() + "</filetype><parentId>1</parentId></arg1></tns:select>");

		assertEquals(ESoapNotAvailable.class.getName(), text(sel, "exception"));
		assertNull(text(sel, "return"));
	}

	/** The mobile client signs in with a Google token, though a new user has SOAP off. */
	public void testGoogleTokenSignIn() throws Exception {
		m_stubs.getGoogleTokens().addToken("mobile-token-3", "sam.mobile@example.org", getSrvApiEmu().getGoogleClientId(), 60000);
		String res = json(m_handler, "{\"method\":\"doCollectionView\",\"params\":[{\"scheme\":{\"@type\":\"GoogleTokenScheme\","
				+ "\"token\":\"mobile-token-3\",\"email\":\"sam.mobile@example.org\",\"displayName\":\"Sam\"},\"target\":\""
				+ Session.class.getName() + "\",\"parentId\":3,\"columns\":[\"session\"]}]}");
		assertTrue(res, res.matches(".*\"values\":\\[\"[-0-9a-f]{36}\"\\].*"));
	}
}
