package com.beldevex.server.plugins.kernel;

import com.beldevex.db.test.QuickServerTest;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.recurring.IPKEPRecurringTask;
import com.beldevex.server.plugins.kernel.recurring.PKEPRecurringTasks;
import com.beldevex.server.plugins.kernel.recurring.RTPeriod;
import com.beldevex.server.plugins.kernel.services.IService;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.utils.ApiStack;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server with all its plug-ins on a fresh Derby database (registration, schema, data
 * preparation) serves requests as Admin and runs its services.
 */
public class ServerKernelTest extends QuickServerTest {

	public void testModifyAndViewAsAdmin() {
		long root = SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey();
		long id = createFileT(root, FTFolder.class, "kernel folder");
		Map<String, Object> where = new HashMap<String, Object>();
		where.put(TFile.id.getName(), id);
		LongListResponse res = collectionViewRequest(root, null, FTFolder.class.getName(),
				new String[] { TFile.name.getName() }, where, null);
		assertEquals(1, res.getRowsNumber());
		assertEquals("kernel folder", res.getCell(0, 0));
	}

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
	 * A backup taken before a folder is created, restored afterwards, no longer has the folder.
	 */
	public void testBackupRestoreDatabase() throws Exception {
		File f = new File(getTfTestFolder(), "kernel-backup.zip");
		PKEPBackupRestore br = getServer().getExtensionPoint(PKEPBackupRestore.class);
		commitAndStartTran();
		br.backup(f);
		long id = createFileT(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey(), FTFolder.class, "after backup");
		assertEquals(1, countFiles(id));
		commitAndStartTran();
		br.restore(f);
		commitAndStartTran();
		assertEquals(0, countFiles(id));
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

	public void testBeanShellRunsAsSystemInRunningMode() throws Exception {
		File f = new File(getTfTestFolder(), "kernel-test.bs");
		FileWriter w = new FileWriter(f);
		w.write("System.setProperty(\"kernel.bs.user\", \"\" + com.beldevex.server.srvapi.SrvApiAlgs.getICurrentUser().getCurrentUserSID());");
		w.close();
		getServer().executeBeanShell(f);
		assertEquals("" + SrvApiConsts.ReservedKeys.SYSTEM.getKey(), System.getProperty("kernel.bs.user"));
	}

	public static class RecordingTask implements IPKEPRecurringTask {
		static List<Object[]> s_calls = new ArrayList<Object[]>();

		public void processTask(long id, long taskStartTime, long lastFiredTaskTime, boolean isMissed) {
			s_calls.add(new Object[] { id, lastFiredTaskTime, isMissed });
		}
	}

	/**
	 * A daily task due before the server started fires once as missed and moves to its next day; a
	 * one-shot task due after the start fires once, not missed, and is gone.
	 */
	public void testRecurringTasksFireOnSchedule() {
		PKEPRecurringTasks rts = getServer().getExtensionPoint(PKEPRecurringTasks.class);
		rts.putExtension(RecordingTask.class.getName(), RecordingTask.class);
		long day = 24 * 3600 * 1000L;
		long now = System.currentTimeMillis();
		rts.setInitTime(now - 1000);
		rts.createOrUpdateTask(1L, RecordingTask.class, now - 3 * day - 5000, RTPeriod.DAY, now - 3 * day, "UTC");
		rts.createOrUpdateTask(2L, RecordingTask.class, now - 500);
		RecordingTask.s_calls.clear();
		assertEquals(2, rts.fireDueTasks(now));
		assertEquals(Boolean.TRUE, RecordingTask.s_calls.get(0)[2]);
		assertEquals(Boolean.FALSE, RecordingTask.s_calls.get(1)[2]);
		assertEquals(0, rts.fireDueTasks(now + day / 2));
		assertEquals(1, rts.fireDueTasks(now + day));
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
}
