package com.beldevex.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldevex.cfg.AppSettings;
import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.cfg.client.OwnPoolConfiguration;
import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.DatasetFactoryParam;
import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.files.FileConstants;
import com.beldevex.files.FileDescriptor;
import com.beldevex.gwtintf.SrvService;
import com.beldevex.gwtintf.core.GwtClientId;
import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtModificationResponse;
import com.beldevex.gwtintf.core.GwtOperation;
import com.beldevex.gwtintf.core.GwtPlainAuthScheme;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.gwtintf.core.GwtSessionAuthScheme;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.gwtintf.extended.GwtArrayOfLong;
import com.beldevex.gwtintf.extended.GwtAddIconFromLibRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetGroupsForNodeRequest;
import com.beldevex.gwtintf.extended.GwtGetIconLibrariesRequest;
import com.beldevex.gwtintf.extended.GwtGetSessionRequest;
import com.beldevex.gwtintf.extended.GwtListDatasetsRequest;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.plugins.kernel.ModificationRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.evtanix.wfp.api.IWFPCache;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.ESoapNotAvailable;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.services.admservlet.AdminServiceImpl;
import com.beldevex.services.admservlet.intf.AdminInformation;
import com.beldevex.services.admservlet.intf.AuthException;
import com.beldevex.services.admservlet.intf.ServerBusyException;
import com.beldevex.services.server.gwt.SrvServiceImpl;
import com.beldevex.services.util.ServerInstance;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The web application in an embedded Jetty, from a copy of src/main/webapp with its web.xml and
 * WEB-INF/conf: setup mode without pool.conf, database creation on embedded Derby through the
 * admin service, then the jobs of the running server. The tests run in name order, each on the
 * state the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebAppTest {

	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	private static Server s_jetty;
	private static WebAppContext s_webapp;
	private static String s_base;
	private static File s_root;
	private static File s_data;
	private static String s_session;
	private static Long s_projectId;

	private static final String ADMIN_PASSWORD = "secret-1";

	@BeforeClass
	public static void start() throws Exception {
		s_root = s_tmp.newFolder("webapp");
		s_data = s_tmp.newFolder("data");
		copy(new File("src/main/webapp"), s_root);
		int port = freePort();
		s_base = "http://127.0.0.1:" + port;
		File appProps = new File(s_root, "WEB-INF/conf/app.properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(appProps)) {
			p.load(in);
		}
		p.setProperty("serverURL", s_base);
		try (OutputStream out = new FileOutputStream(appProps)) {
			p.store(out, null);
		}
		s_jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		s_webapp = new WebAppContext(s_root.getAbsolutePath(), "/");
		s_webapp.setParentLoaderPriority(true);
		s_jetty.setHandler(s_webapp);
		s_jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_jetty != null)
			s_jetty.stop();
	}

	@Test
	public void a_setupModeWithoutPoolConf() throws Exception {
		assertFalse(new File(s_root, "WEB-INF/conf/pool.conf").exists());
		assertNull(context().getAttribute(ServerInstance.KEY));
		// no database yet: any password passes and the wizard is offered the creation page
		assertFalse(adm().getInstallationPropsNew().isDatabaseExists());
		assertNull(adm().queryDBConfiguration(""));
		try {
			adm().queryDBConfiguration("whatever");
			fail("only the empty password passes before the database exists");
		} catch (AuthException e) {
			// expected
		}
		assertEquals(500, get("/ps").getResponseCode());
		// the SOAP servlet is made now, with no server yet
		assertEquals(500, get("/soap/?wsdl").getResponseCode());
	}

	@Test
	public void a2_adminServiceAnswersAtBothScreens() throws Exception {
		// GWT-RPC as the setup wizard (host page base + "adm") and the older panel (module base
		// + "adm") send it
		assertEquals("//OK[[],0,7]", rpc("/setup/adm", "/setup/admin2/", "checkBusy"));
		assertEquals("//OK[[],0,7]", rpc("/admin/admin/adm", "/admin/admin/", "checkBusy"));
	}

	@Test
	public void b_createDatabaseOnDerby() throws Exception {
		OwnPoolConfiguration cfg = new OwnPoolConfiguration();
		cfg.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
		File db = new File(s_data, "db");
		cfg.setLocation(db.getAbsolutePath());
		cfg.setConnectionString("jdbc:derby:" + db.getAbsolutePath() + ";create=true");
		cfg.setMaxActive(20);
		cfg.setMaxWait(20000);
		cfg.setMinIdle(10);
		cfg.setAppFolder(s_data.getAbsolutePath());
		cfg.setIndexFolder(new File(s_data, "index").getAbsolutePath());
		cfg.setOlapFolder(new File(s_data, "olap").getAbsolutePath());
		cfg.setBlobFolder(new File(s_data, "blob").getAbsolutePath());
		adm().createDatabase2("", cfg, null);
		waitNotBusy();

		assertTrue(new File(s_root, "WEB-INF/conf/pool.conf").exists());
		assertNotNull(context().getAttribute(ServerInstance.KEY));
		assertTrue(adm().getInstallationPropsNew().isDatabaseExists());

		AdminInformation info = new AdminInformation();
		info.setPassword(ADMIN_PASSWORD);
		info.setEmail("admin@example.org");
		adm().saveAdminInformation(info);
		CollectionViewRequest users = new CollectionViewRequest();
		PlainAuthScheme admin = new PlainAuthScheme();
		admin.setUserName("Admin");
		admin.setPassword(ADMIN_PASSWORD);
		users.setScheme(admin);
		users.setParentId(3L);
		users.setTarget("com.beldevex.server.plugins.kernel.files.FTUser");
		users.getColumns().add("id");
		users.getColumns().add("email");
		LongListDataRecordSet rs = new LongListDataRecordSet((LongListResponse) ServerInstance.executeOperation(
				request(), context(), new CollectionViewRequestHandler(), users));
		while (!rs.isEof() && 110 != rs.fieldByName("id").getAsInt())
			rs.next();
		assertEquals("the Admin user keeps the e-mail", "admin@example.org", rs.fieldByName("email").getAsString());
		assertNotNull(adm().getInstallationProps(ADMIN_PASSWORD));
		try {
			adm().getInstallationProps("wrong");
			fail("a wrong admin password must be refused once the database exists");
		} catch (AuthException e) {
			// expected
		}
		assertEquals("admin@example.org", adm().loadNotificationsSettings(ADMIN_PASSWORD).getAdminEmail());
	}

	@Test
	public void c1_openSession() throws Exception {
		GwtGetSessionRequest req = new GwtGetSessionRequest();
		req.setScheme(plain("Admin", ADMIN_PASSWORD));
		s_session = srv().openSession(req).getSessionId();
		assertNotNull(s_session);
		assertFalse(s_session.isEmpty());

		req.setScheme(plain("Admin", "wrong"));
		try {
			srv().openSession(req);
			fail("a wrong password must not open a session");
		} catch (GwtEAuth e) {
			// expected
		}
	}

	@Test
	public void c1b_openSessionAnswerUnderClientPolicy() throws Exception {
		// a GWT client's policy for SrvService names gwt-servlet's validation PathImpl
		String line = "com.google.gwt.validation.client.impl.PathImpl, false, false, true, true, "
				+ "com.google.gwt.validation.client.impl.PathImpl/3029772396, 3029772396\n";
		SerializationPolicyLoader.loadFromStream(new ByteArrayInputStream(line.getBytes("UTF-8")), null);
		// such a policy admits Serializable types: the answer goes out whole, LinkedHashMaps too
		SerializationPolicy serializable = new SerializationPolicy() {
			public boolean shouldDeserializeFields(Class<?> c) { return shouldSerializeFields(c); }
			public boolean shouldSerializeFields(Class<?> c) {
				return IsSerializable.class.isAssignableFrom(c) || Serializable.class.isAssignableFrom(c);
			}
			public void validateDeserialize(Class<?> c) {}
			public void validateSerialize(Class<?> c) {}
		};
		GwtGetSessionRequest req = new GwtGetSessionRequest();
		req.setScheme(plain("Admin", ADMIN_PASSWORD));
		String answer = RPC.encodeResponseForSuccess(SrvService.class.getMethod("openSession", GwtGetSessionRequest.class),
				srv().openSession(req), serializable);
		assertTrue(answer.startsWith("//OK"));
	}

	@Test
	public void c1c_authTakesCredentialsFromTheFormBody() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(s_base + "/auth").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("login=Admin&password=" + URLEncoder.encode(ADMIN_PASSWORD, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		assertEquals("admin@example.org", read(c.getInputStream()));
		// the query string, as callers send it so far, still signs in
		c = get("/auth?login=Admin&password=" + URLEncoder.encode(ADMIN_PASSWORD, "UTF-8"));
		c.setRequestMethod("POST");
		assertEquals("admin@example.org", read(c.getInputStream()));
	}

	@Test
	public void c2_olderPanelSavesMailSettings() throws Exception {
		EvtaNixSettings settings = adm().loadNotificationsSettings(ADMIN_PASSWORD);
		settings.setSmtpServer("localhost");
		settings.setServerName("Test server");
		adm().saveNotificationsSettings(ADMIN_PASSWORD, settings);
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(s_root, "WEB-INF/conf/app.properties"))) {
			saved.load(in);
		}
		assertEquals("localhost", saved.getProperty("smtpServer"));
		assertEquals("Test server", saved.getProperty("serverName"));
		try {
			adm().saveNotificationsSettings("wrong", settings);
			fail("mail settings need the admin password");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof AuthException);
		}
	}

	@Test
	public void c3_tasksAndSpentTimeDatasets() throws Exception {
		GwtListDatasetsRequest list = new GwtListDatasetsRequest();
		list.setScheme(session());
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (DatasetMetadata m : srv().listDatasets(list).getDatasets())
			names.add(m.getName());
		assertTrue(names.toString(), names.contains("com.beldevex.document.datasets.meta.Tasks"));
		assertTrue(names.toString(), names.contains("com.beldevex.services.reports.meta.time.PKSpentTime"));
		assertFalse(names.toString(), names.contains("com.beldevex.services.reports.meta.www.WhoIsWorkingOnWhat"));

		GwtGetDatasetRequest req = new GwtGetDatasetRequest();
		req.setScheme(session());
		DatasetFactoryParams params = new DatasetFactoryParams();
		params.setDatasetName("com.beldevex.document.datasets.meta.Tasks");
		params.setFields(new java.util.ArrayList<String>(java.util.Arrays.asList("id", "name")));
		params.setCount(10);
		req.setParams(params);
		try {
			srv().getDataset(req);
			fail("the tasks dataset needs a parent");
		} catch (GwtServerException e) {
			// expected: errors.NoParentId
		}
		DatasetFactoryParam parent = new DatasetFactoryParam();
		parent.setName("parent_id");
		parent.setCond(DatasetFactoryParams.PARAM_EQ);
		parent.setValue(String.valueOf(project()));
		params.getDatasetParams().add(parent);
		long issues = create(project(), FileDescriptor.TYPE_ISSUES, "Issues");
		create(issues, FileDescriptor.TYPE_ISSUE, "First task");
		java.util.List<java.util.HashMap<String, DataField>> rows = srv().getDataset(req).getData();
		assertEquals(1, rows.size());
		assertEquals("First task", rows.get(0).get("name").getAsString());

		// a level's label beside its code asks for the code column twice
		create(issues, FileDescriptor.TYPE_ISSUE, "Second task", "secret_level", 100);
		params.setFields(new java.util.ArrayList<String>(java.util.Arrays.asList("name", "secret_level", "secret_level_name")));
		params.getOrderBy().add("name");
		rows = srv().getDataset(req).getData();
		assertEquals(2, rows.size());
		assertEquals("Second task", rows.get(1).get("name").getAsString());
		assertEquals(100, rows.get(1).get("secret_level").getAsInt());
		assertEquals("level.restricted", rows.get(1).get("secret_level_name").getAsString());

		// a range on text with its lower bound only
		DatasetFactoryParam from = new DatasetFactoryParam();
		from.setName("name");
		from.setCond("between");
		from.setValue("S");
		params.getDatasetParams().add(from);
		rows = srv().getDataset(req).getData();
		assertEquals(1, rows.size());
		assertEquals("Second task", rows.get(0).get("name").getAsString());
	}

	@Test
	public void c5_workflowStateIcon() throws Exception {
		com.beldevex.server.plugins.kernel.Server server = ServerInstance.getServerInstance(context()).getServer();
		server.enterModeSystem(IBasicServer.Mode.Running);
		WFPWorkflow wf;
		try {
			wf = ApiStack.getInterface(IWFPCache.class).getDefaultWorkflow();
		} finally {
			server.leaveModeSystem();
		}
		Long status = wf.getStatuses().values().iterator().next().getId();
		HttpURLConnection c = get("/wfd?fn=wsicon&w=" + wf.getId() + "&s=" + status);
		assertEquals(200, c.getResponseCode());
		assertEquals(16, javax.imageio.ImageIO.read(c.getInputStream()).getWidth());
	}

	@Test
	public void c6_usersKeepKeyAndEmailUniqueWithinTheLicence() throws Exception {
		String user = FileDescriptor.TYPE_USER;
		gwtModify(3, user, "new:3", "name", "Ann", "fkey", "ann", "email", "ann@example.org", "password", "pw1");
		for (String[] bad : new String[][] {{"ANN", "bob@example.org", "User key ANN already exists"},
				{"bob", "ann@example.org", "E-mail ann@example.org is already used by another user"}}) {
			try {
				gwtModify(3, user, "new:2", "name", "Bob", "fkey", bad[0], "email", bad[1], "password", "pw1");
				fail(bad[2]);
			} catch (GwtServerException e) {
				assertEquals(bad[2], e.getMessage());
			}
		}
		for (String name : new String[] {"Bob", "Carl", "Dora"})
			gwtModify(3, user, "new:4", "name", name, "fkey", name, "email", name + "@example.org", "password", "pw1");
		try {
			gwtModify(3, user, "new:5", "name", "Eve", "fkey", "eve", "email", "eve@example.org", "password", "pw1");
			fail("the free licence has 4 users");
		} catch (GwtServerException e) {
			assertEquals(FileConstants.USER_NUMBER_EXCEED_MSG, e.getMessage());
		}
		// the core route, as SOAP takes it, stores no 5th user either
		create(3, user, "Eve", "fkey", "eve", "email", "eve@example.org", "password", "pw1");
		GwtCollectionViewRequest users = new GwtCollectionViewRequest();
		users.setScheme(session());
		users.setParentId(3L);
		users.setTarget(user);
		users.getColumns().add("fkey");
		assertEquals("[Admin, ann, Bob, Carl, Dora]", srv().collectionView(users).values().toString());
	}

	@Test
	public void c7_tagsFromAnIdArray() throws Exception {
		GwtArrayOfLong tags = new GwtArrayOfLong();
		tags.setValue(new Long[] {
				gwtModify(project(), FileDescriptor.TYPE_TAG, "new:1", "name", "Red", "fkey", "red").getIdMap().get("new:1"),
				gwtModify(project(), FileDescriptor.TYPE_TAG, "new:1", "name", "Blue", "fkey", "blue").getIdMap().get("new:1")});
		Long task = gwtModify(project(), FileDescriptor.TYPE_ISSUE, "new:1", "name", "Tagged task", "tags", tags).getIdMap().get("new:1");
		GwtCollectionViewRequest cv = new GwtCollectionViewRequest();
		cv.setScheme(session());
		cv.setParentId(project());
		cv.setTarget(FileDescriptor.TYPE_ISSUE);
		cv.getColumns().add("id");
		cv.getColumns().add("tags");
		java.util.List<String> values = new java.util.ArrayList<String>();
		for (GwtVariant v : srv().collectionView(cv).values())
			values.add(v.toString());
		assertEquals(tags.getValue()[0] + "," + tags.getValue()[1], values.get(values.indexOf(task.toString()) + 1));
	}

	@Test
	public void c8_iconFromLibraryServedByWfd() throws Exception {
		GwtGetIconLibrariesRequest libs = new GwtGetIconLibrariesRequest();
		libs.setScheme(session());
		assertEquals(Integer.valueOf(3), srv().getIconLibraries(libs).getLibs().get("blank"));
		com.beldevex.server.plugins.kernel.Server server = ServerInstance.getServerInstance(context()).getServer();
		server.enterModeSystem(IBasicServer.Mode.Running);
		Long pkg;
		try {
			pkg = ApiStack.getInterface(IWFPCache.class).getWFPFileIds().get(0);
		} finally {
			server.leaveModeSystem();
		}
		GwtAddIconFromLibRequest add = new GwtAddIconFromLibRequest();
		add.setScheme(session());
		add.setPackageFileId(pkg);
		add.setLibraryName("blank");
		add.setIconName("grey.png");
		srv().addIconFromLib(add);
		HttpURLConnection c = get("/wfd?fn=icon&id=" + pkg + "&k=grey.png");
		assertArrayEquals(Files.readAllBytes(new File(s_root, "icons/blank/grey.png").toPath()), readBytes(c.getInputStream()));
	}

	@Test
	public void c9_groupsForNodeFromAnOffset() throws Exception {
		create(project(), FileDescriptor.TYPE_GROUP, "Group A", "fkey", "GA");
		create(project(), FileDescriptor.TYPE_GROUP, "Group B", "fkey", "GB");
		GwtGetGroupsForNodeRequest req = new GwtGetGroupsForNodeRequest();
		req.setSessionId(s_session);
		req.setFileId(project());
		req.setCount(10);
		java.util.List<GwtVariant> all = srv().getGroupsForNode(req).values();
		req.setFrom(1);
		req.setCount(1);
		// four values a group: id, name, created, modified; the page holds the second group
		assertEquals(all.subList(4, 8).toString(), srv().getGroupsForNode(req).values().toString());
	}

	@Test
	public void d_soapAfterSetup() throws Exception {
		HttpURLConnection c = get("/soap/?wsdl");
		assertEquals(200, c.getResponseCode());
		String wsdl = read(c.getInputStream());
		assertTrue(wsdl, wsdl.contains("definitions"));
		assertTrue(wsdl, wsdl.contains("login"));

		// a call reaches the server made by the setup: it refuses the Admin, whose SOAP is off
		c = (HttpURLConnection) new URL(s_base + "/soap/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"method\":\"insert\",\"params\":[\"usrpwd:Admin:" + ADMIN_PASSWORD + "\",1,\"\",[],[]]}").getBytes("UTF-8"));
		}
		String answer = read(c.getInputStream());
		assertTrue(answer, answer.contains(ESoapNotAvailable.class.getName()));
	}

	@Test
	public void e_attachmentUploadAndDownload() throws Exception {
		byte[] data = "attached text \u00e4".getBytes("UTF-8");
		String answer = postAttachment(String.valueOf(project()), "note.txt", data);
		assertEquals("ok", answer.trim());

		HttpURLConnection c = get("/att?parentId=" + project() + "&name=note.txt");
		c.setRequestProperty("Cookie", "sid=" + s_session);
		assertEquals(200, c.getResponseCode());
		assertEquals("text/plain", c.getContentType().split(";")[0]);
		assertEquals(new String(data, "UTF-8"), new String(readBytes(c.getInputStream()), "UTF-8"));

		c = get("/att?parentId=" + project() + "&name=missing.txt");
		c.setRequestProperty("Cookie", "sid=" + s_session);
		assertEquals(404, c.getResponseCode());

		// a name with '=' in it, sent encoded, is found too
		assertEquals("ok", postAttachment(String.valueOf(project()), "x=y.txt", data).trim());
		c = get("/att?parentId=" + project() + "&name=" + URLEncoder.encode("x=y.txt", "UTF-8"));
		c.setRequestProperty("Cookie", "sid=" + s_session);
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void f0_backupAndRestore() throws Exception {
		File backup = new File(s_data, "backup/first.bak");
		adm().backupDatabase(ADMIN_PASSWORD, backup.getAbsolutePath());
		waitNotBusy();
		assertTrue(backup.length() > 0);
		assertEquals(backup.getParentFile().getAbsolutePath(),
				AppSettings.getSetting(null, context(), AppSettings.BACKUPFOLDER));

		assertEquals("ok", postAttachment(String.valueOf(project()), "later.txt", new byte[] {1, 2}).trim());

		adm().restoreDatabase(ADMIN_PASSWORD, backup.getAbsolutePath());
		waitNotBusy();
		// the services run again with the data of the backup: what came later is gone
		c1_openSession();
		HttpURLConnection c = get("/att?parentId=" + project() + "&name=note.txt");
		c.setRequestProperty("Cookie", "sid=" + s_session);
		assertEquals(200, c.getResponseCode());
		c = get("/att?parentId=" + project() + "&name=later.txt");
		c.setRequestProperty("Cookie", "sid=" + s_session);
		assertEquals(404, c.getResponseCode());
	}

	@Test
	public void f_attachmentRejectsBadSession() throws Exception {
		String answer = postAttachmentAs("no-such-session", String.valueOf(project()), "x.txt", new byte[] {1});
		assertEquals("Authentication error", answer.trim());
	}

	@Test
	public void g_reportPage() throws Exception {
		long reportId = create(project(), FileDescriptor.TYPE_REPORT, "Weekly report", "fkey", "WEEKLY",
				"descr", new CLOBValue(FileConstants.MIME_WIKI, "h1. Weekly state\n\nAll tasks are on time."));

		HttpURLConnection c = report(reportId);
		assertEquals(200, c.getResponseCode());
		String html = read(c.getInputStream());
		assertTrue(html, html.startsWith("<!DOCTYPE html>"));
		assertTrue(html, html.contains("Weekly state"));
		assertTrue(html, html.contains("All tasks are on time."));

		assertEquals(404, get("/report?g=unknown").getResponseCode());
	}

	@Test
	public void g1_builtInReport() throws Exception {
		create(project(), FileDescriptor.TYPE_ISSUE, "Late task", "due_datetime", System.currentTimeMillis() - 86400000L);
		assertTrue(read(report(903).getInputStream()).contains("Late task"));
	}

	@Test
	public void g1b_spentTimeInHoursAndMinutes() throws Exception {
		long task = create(project(), FileDescriptor.TYPE_ISSUE, "Timed task");
		create(task, FileDescriptor.TYPE_SPENT_TIME, null, "spent_minutes", 75, "spent_date", 20250303);
		long time = create(project(), FileDescriptor.TYPE_REPORT, "Time", "fkey", "TIME", "descr", new CLOBValue(FileConstants.MIME_WIKI,
				"{dataset name=\"com.beldevex.services.reports.meta.time.PKSpentTime\"}{param name=\"parent_id\" value=\"" + project()
				+ "\"}{dbody}{field name=\"spent_minutes\"}{dbody}{dataset}"));
		assertTrue(read(report(time).getInputStream()).contains("1 h 15 min"));
	}

	@Test
	public void g2_webContentAndImages() throws Exception {
		HttpURLConnection c = get("/plugins/wcn/com.evtanix.webcontent.jquery.JQueryWebContent/jquery.min.js");
		assertEquals(200, c.getResponseCode());
		assertTrue(read(c.getInputStream()).contains("jQuery"));
		assertEquals(404, get("/plugins/wcn/com.evtanix.webcontent.jquery.JQueryWebContent/missing.js").getResponseCode());

		c = get("/img?f=1&w=20&h=10&c=ff0000");
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		assertNotNull(javax.imageio.ImageIO.read(c.getInputStream()));
		// an image of more pixels than the servlet draws is refused as bad input
		assertEquals(400, get("/img?f=1&w=46000&h=46000&c=ff0000").getResponseCode());
	}

	@Test
	public void h_restartStartsFromPoolConf() throws Exception {
		s_webapp.stop();
		assertNull(context().getAttribute(ServerInstance.KEY));
		s_webapp.start();
		assertNotNull(context().getAttribute(ServerInstance.KEY));
		GwtGetSessionRequest req = new GwtGetSessionRequest();
		req.setScheme(plain("Admin", ADMIN_PASSWORD));
		assertNotNull(srv().openSession(req).getSessionId());
		// the start waits for the mailer, and goes on when the mailer is not started with its parent
		com.beldevex.server.plugins.kernel.Server server = ServerInstance.getServerInstance(context()).getServer();
		long mailer = SrvApiConsts.ReservedKeys.SRV_MAILER.getKey();
		assertEquals(IService.State.RUNNING, server.queryServiceState(mailer));
		server.enterModeSystem(IBasicServer.Mode.Running);
		try {
			ApiStack.getInterface(IFileApi.IGeneral.class).updateFile(mailer, FTService.f_auto_start, 0);
			ISrvSmartTranFactory.Helper.commit();
		} finally {
			server.leaveModeSystem();
		}
		s_webapp.stop();
		FutureTask<Void> start = new FutureTask<Void>(() -> { s_webapp.start(); return null; });
		Thread starter = new Thread(start);
		starter.start();
		try {
			start.get(120, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			starter.interrupt();
			start.get();
			fail("the start still waits for the mailer");
		}
		assertNotNull(context().getAttribute(ServerInstance.KEY));
		assertEquals(IService.State.STOPPED, ServerInstance.getServerInstance(context()).getServer().queryServiceState(mailer));
	}

	/* ---------------------------------------------------------------- helpers */

	private static SessionAuthScheme soapSession() {
		SessionAuthScheme scheme = new SessionAuthScheme();
		scheme.setSession(s_session);
		return scheme;
	}

	private static GwtSessionAuthScheme session() {
		GwtSessionAuthScheme s = new GwtSessionAuthScheme();
		s.setSession(s_session);
		return s;
	}

	/** Creates a file of the type under the parent as the Admin; returns its id. */
	private static long create(long parentId, String type, String name, Object... props) throws Exception {
		ModificationRequest mrq = new ModificationRequest();
		mrq.setScheme(soapSession());
		mrq.setParentId(parentId);
		Operation op = new Operation();
		ClientId id = new ClientId();
		id.setClientId("new:1");
		op.setId(id);
		op.setTarget(type);
		op.getProps().put("name", name);
		for (int i = 0; i < props.length; i += 2)
			op.getProps().put((String) props[i], props[i + 1]);
		mrq.addOperation(op);
		ModificationResponse res = (ModificationResponse) ServerInstance.executeOperation(
				request(), context(), new ModificationRequestHandler(), mrq);
		Long created = res.getIdMap().get("new:1");
		assertNotNull(created);
		return created;
	}

	/** A GWT-RPC modification of one file as the Admin, props as name, value pairs. */
	private static GwtModificationResponse gwtModify(long parentId, String type, String clientId, Object... props) throws Exception {
		GwtOperation op = new GwtOperation();
		op.setTarget(new GwtString(type));
		GwtClientId id = new GwtClientId();
		id.setClientId(clientId);
		op.setId(id);
		for (int i = 0; i < props.length; i += 2)
			op.getProps().put((String) props[i], props[i + 1] instanceof String ? new GwtString((String) props[i + 1]) : (GwtVariant) props[i + 1]);
		GwtModificationRequest req = new GwtModificationRequest();
		req.setScheme(session());
		req.setParentId(parentId);
		req.getOperations().add(op);
		return srv().modification(req);
	}

	private static long project() throws Exception {
		if (s_projectId == null)
			s_projectId = create(FileConstants.ID_PROJECTS_ROOT, FileDescriptor.TYPE_PROJECT, "Web test project");
		return s_projectId;
	}

	/** The report page of the report on the project, as the Admin. */
	private static HttpURLConnection report(long id) throws Exception {
		HttpURLConnection c = get("/report?id=" + id + "&fid=" + project());
		c.setRequestProperty("Cookie", "sid=" + s_session);
		return c;
	}

	/** A GWT-RPC call without parameters to the admin service; returns the answer. */
	private static String rpc(String path, String moduleBase, String method) throws IOException {
		String payload = "7|0|4|" + s_base + moduleBase + "|0|com.beldevex.services.admservlet.intf.AdminService|"
				+ method + "|1|2|3|4|0|";
		HttpURLConnection c = (HttpURLConnection) new URL(s_base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Permutation", "test");
		try (OutputStream out = c.getOutputStream()) {
			out.write(payload.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		return read(c.getInputStream());
	}

	private static String postAttachment(String parentId, String name, byte[] data) throws IOException {
		return postAttachmentAs(s_session, parentId, name, data);
	}

	private static String postAttachmentAs(String session, String parentId, String name, byte[] data) throws IOException {
		String boundary = "----webapptest" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(s_base + "/att").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		field(body, boundary, "sessionId", session);
		field(body, boundary, "parentId", parentId);
		field(body, boundary, "operation0", "new");
		field(body, boundary, "name0", name);
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		assertEquals(200, c.getResponseCode());
		return read(c.getInputStream());
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n")
				.getBytes("UTF-8"));
	}

	private static GwtPlainAuthScheme plain(String user, String password) {
		GwtPlainAuthScheme s = new GwtPlainAuthScheme();
		s.setUserName(user);
		s.setPassword(password);
		return s;
	}

	private static void waitNotBusy() throws Exception {
		long end = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				adm().checkBusy();
				return;
			} catch (ServerBusyException e) {
				if (System.currentTimeMillis() > end)
					fail("database creation did not finish");
				Thread.sleep(200);
			}
		}
	}

	private static ServletContext context() {
		return s_webapp.getServletContext();
	}

	private static AdminServiceImpl adm() throws Exception {
		return (AdminServiceImpl) servlet("adm");
	}

	private static SrvServiceImpl srv() throws Exception {
		return (SrvServiceImpl) servlet("srv");
	}

	/**
	 * The servlet instance Jetty made from web.xml, with a request of this test bound to the
	 * calling thread as GWT-RPC would bind the HTTP request.
	 */
	private static Object servlet(String name) throws Exception {
		org.eclipse.jetty.servlet.ServletHolder holder = s_webapp.getServletHandler().getServlet(name);
		holder.getServlet();
		Object servlet = holder.getServletInstance();
		while (servlet instanceof org.eclipse.jetty.servlet.ServletHolder.Wrapper)
			servlet = ((org.eclipse.jetty.servlet.ServletHolder.Wrapper) servlet).getWrapped();
		Field f = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
		f.setAccessible(true);
		ThreadLocal<HttpServletRequest> tl = new ThreadLocal<HttpServletRequest>();
		tl.set(request());
		f.set(servlet, tl);
		return servlet;
	}

	/** A request from a local browser: no cookies, English, to the server URL. */
	private static HttpServletRequest request() {
		final URL url;
		try {
			url = new URL(s_base + "/");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(WebAppTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRequestURL": return new StringBuffer(s_base + "/");
					case "getScheme": return "http";
					case "getServerName": return url.getHost();
					case "getServerPort": return url.getPort();
					case "getLocalPort": return url.getPort();
					case "getContextPath": return "";
					case "getRemoteAddr": return "127.0.0.1";
					case "getLocale": return Locale.ENGLISH;
					case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
					case "getHeaders": return Collections.emptyEnumeration();
					case "getHeaderNames": return Collections.emptyEnumeration();
					case "getParameterNames": return Collections.emptyEnumeration();
					case "getAttributeNames": return Collections.emptyEnumeration();
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					case "toString": return "test request";
					default:
						Class<?> t = method.getReturnType();
						if (t == boolean.class) return false;
						if (t == int.class) return 0;
						if (t == long.class) return 0L;
						return null;
					}
				});
	}

	private static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(s_base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String read(InputStream in) throws IOException {
		return new String(readBytes(in), "UTF-8");
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = i.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void copy(File from, File to) throws IOException {
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdirs();
				copy(f, t);
			} else {
				Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
