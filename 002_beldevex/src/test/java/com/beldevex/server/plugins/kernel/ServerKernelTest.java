package com.beldevex.server.plugins.kernel;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTScriptRunner;
import com.beldevex.server.plugins.kernel.procedures.InitializeFilesystem;
import com.beldevex.server.plugins.kernel.services.AutoRegistrationMessages;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.plugins.kernel.services.Service;
import com.beldevex.server.plugins.kernel.services.ThrdWatcher;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TTableDef;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;
import com.beldevex.utils.IName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server with all its plug-ins on a fresh Derby database (registration, schema, data
 * preparation in setUp): sign-in and sessions, backup and restore, scripts, services.
 */
public class ServerKernelTest extends QuickServerTest {

	/**
	 * Admin logs in with a password and reuses the session; a wrong password is refused.
	 */
	public void testPlainLoginAndSessionReuse() {
		String sid = login("Admin", "");
		assertNotNull(sid);
		SessionAuthScheme sch = new SessionAuthScheme();
		sch.setSession(sid);
		Map<String, Object> where = new HashMap<String, Object>();
		where.put(UserList.f_name.getName(), "Admin");
		LongListResponse res = collectionViewRequest(SrvApiConsts.ReservedKeys.ROOT.getKey(), sch, UserList.class.getName(),
				new String[] { UserList.f_id.getName() }, where, null);
		assertEquals(SrvApiConsts.ReservedKeys.ADMIN.getKey(), ((Number) res.getCell(0, 0)).longValue());
		try {
			login("Admin", "wrong");
			fail();
		} catch (EAuth.EUserPwdNotMatch e) {
		}
	}

	/**
	 * A new password is stored under the slow pbkdf2 hash and signs in; a password stored earlier
	 * under sha-1 still signs in.
	 */
	public void testNewPasswordHashIsSlowAndOldHashStillSignsIn() throws Exception {
		long id = createUser_Sys(SrvApiConsts.ReservedKeys.ROOT.getKey(), "pat", "pw-1", "pat@example.org");
		commitAndStartTran();
		String table = ApiStack.getInterface(ISODbInfo.class).getTableDbName(TUser.class.getName());
		PreparedStatement ps = ApiStack.getInterface(Connection.class).prepareStatement("SELECT PASSWORD FROM " + table + " WHERE ID = ?");
		try {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertTrue(rs.getString(1), rs.getString(1).startsWith("pbkdf2 "));
		} finally {
			ps.close();
		}
		assertNotNull(login("pat", "pw-1"));
		ps = ApiStack.getInterface(Connection.class).prepareStatement("UPDATE " + table + " SET PASSWORD = ?, SALT = ? WHERE ID = ?");
		try {
			ps.setString(1, new MsgDigests.SHA1Digest().getHashAsString("salt-1" + "pw-2"));
			ps.setString(2, "salt-1");
			ps.setLong(3, id);
			assertEquals(1, ps.executeUpdate());
		} finally {
			ps.close();
		}
		commitAndStartTran();
		assertNotNull(login("pat", "pw-2"));
	}

	/**
	 * A session left unused for longer than its time to live no longer signs the user in.
	 */
	public void testUnusedSessionExpires() {
		SessionAuthScheme sch = new SessionAuthScheme();
		sch.setSession(login("Admin", ""));
		final long later = System.currentTimeMillis() + 8L * 24 * 60 * 60 * 1000;
		Api api = new Api();
		api.setIntfImplementor(ITime.class, new ITime() {
			public long currentTimeMillis() {
				return later;
			}
		});
		ApiStack.pushApi(api);
		try {
			collectionViewRequest(SrvApiConsts.ReservedKeys.ROOT.getKey(), sch, UserList.class.getName(),
					new String[] { UserList.f_id.getName() }, null, null);
			fail();
		} catch (EAuth.ESessionNotFound e) {
		} finally {
			ApiStack.popApi();
		}
	}

	/**
	 * A backup taken before a folder is created, restored afterwards, no longer has the folder, and
	 * the file id counter is back at its backed-up value.
	 */
	public void testBackupRestoreDatabase() throws Exception {
		File f = new File(getTfTestFolder(), "kernel-backup.zip");
		PKEPBackupRestore br = getServer().getExtensionPoint(PKEPBackupRestore.class);
		commitAndStartTran();
		long counter = fileIdCounter();
		br.backup(f);
		long id = createFileT(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), FTFolder.class, "after backup");
		assertEquals(1, countFiles(id));
		commitAndStartTran();
		br.restore(f);
		commitAndStartTran();
		assertEquals(0, countFiles(id));
		assertEquals(counter, fileIdCounter());
	}

	long fileIdCounter() throws Exception {
		String table = ApiStack.getInterface(ISODbInfo.class).getTableDbName(BasicServer.class.getName() + ".FileIds");
		PreparedStatement ps = ApiStack.getInterface(Connection.class).prepareStatement("SELECT * FROM " + table);
		try {
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			ps.close();
		}
	}

	int countFiles(long id) throws Exception {
		String table = ApiStack.getInterface(ISODbInfo.class).getTableDbName(TFile.class.getName());
		PreparedStatement ps = ApiStack.getInterface(Connection.class).prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE ID = ?");
		try {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			ps.close();
		}
	}

	/** The file system preparation's table-definition insert adds its row to the table-definition table. */
	public void testTableDefInsertAddsTableDefRow() throws Exception {
		long id = createFileT(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), FTFolder.class, "table def");
		Connection con = ApiStack.getInterface(Connection.class);
		PreparedStatement ps = con.prepareStatement("SELECT PARENT_ID FROM "
				+ ApiStack.getInterface(ISODbInfo.class).getTableDbName(TFile.class.getName()) + " WHERE ID = ?");
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		InitializeFilesystem.PQInsertTableDef.exec(id, rs.getLong(1), "table def");
		ps.close();
		ps = con.prepareStatement("SELECT COUNT(*) FROM "
				+ ApiStack.getInterface(ISODbInfo.class).getTableDbName(TTableDef.class.getName()) + " WHERE ID = ?");
		ps.setLong(1, id);
		rs = ps.executeQuery();
		rs.next();
		assertEquals(1, rs.getInt(1));
		ps.close();
	}

	public void testBeanShellRunsAsSystemInRunningMode() throws Exception {
		File f = new File(getTfTestFolder(), "kernel-test.bs");
		FileWriter w = new FileWriter(f);
		w.write("System.setProperty(\"kernel.bs.user\", \"\" + com.beldevex.server.srvapi.SrvApiAlgs.getICurrentUser().getCurrentUserSID());");
		w.close();
		getServer().executeBeanShell(f);
		assertEquals("" + SrvApiConsts.ReservedKeys.SYSTEM.getKey(), System.getProperty("kernel.bs.user"));
	}

	/** A script's result holds what the script printed, not what another thread printed meanwhile. */
	public void testScriptResultHoldsOnlyItsOwnOutput() throws Exception {
		String script = "Thread t = new Thread(new Runnable() { public void run() { System.out.println(\"other\"); } });"
				+ " t.start(); t.join(); System.out.println(\"mine\"); return 7;";
		long id = createFileT(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTScriptRunner.class,
				new NamedVar[]{new NamedVar(FTScriptRunner.script.getName(), script.getBytes("utf-8"))});
		byte[] res = (byte[]) getFileFields(id, FTScriptRunner.scriptResult)[0];
		Object result = new ObjectInputStream(new ByteArrayInputStream(res)).readObject();
		assertEquals("mine" + System.lineSeparator() + System.lineSeparator() + "7", result.toString());
	}

	public void testServicesStartAndStop() throws Exception {
		Server srv = getServer();
		srv.startServices();
		long deadline = System.currentTimeMillis() + 30000;
		long[] ids = { SrvApiConsts.ReservedKeys.SRV_MAILER.getKey(), SrvApiConsts.ReservedKeys.SRV_TRAN_DISPATCHER.getKey() };
		for (long id : ids) {
			while (srv.queryServiceState(id) != IService.State.RUNNING && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertEquals(IService.State.RUNNING, srv.queryServiceState(id));
		}
		srv.stopServicesAndWait();
		assertEquals(IService.State.STOPPED, srv.queryServiceState(SrvApiConsts.ReservedKeys.SRV_MAILER.getKey()));
	}

	/** A service thread waiting between its cycles is not busy for the thread watcher. */
	public void testIdleServiceThreadIsNotBusy() throws Exception {
		final Thread[] thread = new Thread[1];
		Service s = new Service() {
			@Override
			public void doCycle() {
				thread[0] = Thread.currentThread();
			}
		};
		s.start();
		try {
			long deadline = System.currentTimeMillis() + 30000;
			while ((null == thread[0] || Thread.State.TIMED_WAITING != thread[0].getState()) && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			for (ThrdWatcher.Entry e : ((ThrdWatcher.Registry) ApiStack.getInterface(IThrdWatcherRegistrator.class)).getEntries())
				assertNotSame(e.name, thread[0], e.thread);
		} finally {
			s.stop();
			s.join();
		}
	}

	/**
	 * The sign-up confirmation mail has a subject and a body from the server messages, in English
	 * and in Russian, and the body carries the confirmation link.
	 */
	public void testConfirmationMailText() {
		System.setProperty("UserConfirmationUrl", "http://srv/reg?id=5&s=abc");
		String subject = AutoRegistrationMessages.getConfirmationSubjectForEmptyLocale();
		assertFalse(subject, subject.contains("!"));
		String en = confirmationBody(new Locale("", ""));
		assertTrue(en, en.startsWith("Hello Ann,") && en.contains("http://srv/reg?id=5&s=abc") && en.contains("ann@example.com"));
		String ru = confirmationBody(new Locale("ru"));
		assertTrue(ru, ru.startsWith("\u0417\u0434\u0440\u0430\u0432") && ru.contains("http://srv/reg?id=5&s=abc"));
	}

	String confirmationBody(Locale loc) {
		IServerBundleCache.Helper.pushLocale(loc);
		try {
			return AutoRegistrationMessages.getConfirmationBody("Ann", 5, "abc", "ann@example.com");
		} finally {
			IServerBundleCache.Helper.popLocale();
		}
	}

	/** Sending one invitation past the limit of sent ones drops the oldest sent, not a newer one. */
	public void testSendingInvitationDropsTheOldestSent() throws Exception {
		ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.ADMIN.getKey(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
		try {
			TEmailInvitation.TEmailInvitationBL bl = (TEmailInvitation.TEmailInvitationBL) ISrvSmartTran.Helper.instantiateBL(TEmailInvitation.TEmailInvitationBL.class);
			List<String> guids = new ArrayList<String>();
			for (int i = 0; i <= TEmailInvitation.MAX_IN_SENT; i++) {
				guids.add(bl.insert(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), "inv" + i + "@example.com", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), 0, 0));
				bl.send(guids.get(i));
				Thread.sleep(2);
			}
			bl.getByGuidStatus(guids.get(TEmailInvitation.MAX_IN_SENT - 1), TEmailInvitation.STATUS_SENT, new IName[] { TEmailInvitation.email });
			try {
				bl.getByGuidStatus(guids.get(0), TEmailInvitation.STATUS_SENT, new IName[] { TEmailInvitation.email });
				fail();
			} catch (TEmailInvitation.EInvitationGuidNotFound e) {
			}
		} finally {
			ICurrentUser.Helper.popUser();
		}
	}
}
