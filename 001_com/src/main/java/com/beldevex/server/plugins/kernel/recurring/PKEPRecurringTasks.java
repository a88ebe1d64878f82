package com.beldevex.server.plugins.kernel.recurring;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.plugins.kernel.ServerPeriodicalTask;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Extension point of the recurring task handlers. Tasks are rows of TRecurringTasks, one per
 * (id, handler class), holding the time the task fires next. The Scheduler (a periodical task of the
 * server) fires the due tasks: a firing that fell due before the server was initialised is passed
 * as missed, and fires once however many periods were missed.
 */
public class PKEPRecurringTasks extends PKExtensionPoint {

	/**
	 * The task table.
	 */
	public static class TRecurringTasks extends TableDef {
		public static final FieldDef task_id = FieldDef.createScalarField("task_id", FieldDef.ColumnType.LONG, true);
		public static final FieldDef ext_class = FieldDef.createStringField("ext_class", FieldDef.ColumnType.VARCHAR, 255, true, null);
		public static final FieldDef start_time = FieldDef.createScalarField("start_time", FieldDef.ColumnType.LONG, true);
		public static final FieldDef next_time = FieldDef.createScalarField("next_time", FieldDef.ColumnType.LONG, true);
		public static final FieldDef period = FieldDef.createScalarField("rt_period", FieldDef.ColumnType.INT, false);
		public static final FieldDef tz_id = FieldDef.createStringField("tz_id", FieldDef.ColumnType.VARCHAR, 64, false, null);
		public static final FieldDef last_fired = FieldDef.createScalarField("last_fired", FieldDef.ColumnType.LONG, false);

		public TRecurringTasks() {
			addField(1, task_id);
			addField(2, ext_class);
			addField(3, start_time);
			addField(4, next_time);
			addField(5, period);
			addField(6, tz_id);
			addField(7, last_fired);
			addPrimaryKey(8, "pk", new String[] { task_id.getName(), ext_class.getName() });
			addIndex(9, "idx_next", new String[] { next_time.getName() }, false, true);
		}
	}

	/**
	 * Time of server initialisation; firings due before it are missed ones.
	 */
	private volatile long m_initTime = Long.MAX_VALUE;

	public PKEPRecurringTasks() {
		setExtensionClass(IPKEPRecurringTask.class);
		setSingleExtensionInstances(true);
	}

	public void setInitTime(long initTime) {
		m_initTime = initTime;
	}

	static String table() {
		ISODbInfo dbInfo = ApiStack.getInterface(ISODbInfo.class);
		return dbInfo.getTableDbName(TRecurringTasks.class.getName());
	}

	static Connection con() {
		return ApiStack.getInterface(Connection.class);
	}

	/**
	 * A task that fires once, at startTime.
	 */
	public void createOrUpdateTask(Long id, Class extClass, Long startTime) {
		store(id, extClass, startTime, startTime, null, null);
	}

	/**
	 * A task that fires at startTime and then every period (counted in the time zone), from the first
	 * such time not before currentTime.
	 */
	public void createOrUpdateTask(Long id, Class extClass, Long startTime, RTPeriod period, Long currentTime, String tzId) {
		long next = nextTime(startTime, period, tzId, currentTime - 1);
		store(id, extClass, startTime, next, period, tzId);
	}

	public void deleteTask(Long id, Class extClass) {
		try {
			PreparedStatement ps = con().prepareStatement("DELETE FROM " + table() + " WHERE TASK_ID = ? AND EXT_CLASS = ?");
			try {
				ps.setLong(1, id);
				ps.setString(2, extClass.getName());
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
	}

	/**
	 * The first time startTime + k*period (k >= 0) after the given time.
	 */
	static long nextTime(long startTime, RTPeriod period, String tzId, long after) {
		DateTimeZone tz = null == tzId ? DateTimeZone.UTC : DateTimeZone.forID(tzId);
		DateTime start = new DateTime(startTime, tz);
		DateTime t = start;
		for (int k = 1; t.getMillis() <= after; k++) {
			switch (period) {
			case DAY:
				t = start.plusDays(k);
				break;
			case WEEK:
				t = start.plusWeeks(k);
				break;
			case MONTH:
				t = start.plusMonths(k);
				break;
			default:
				t = start.plusYears(k);
				break;
			}
		}
		return t.getMillis();
	}

	void store(Long id, Class extClass, long startTime, long nextTime, RTPeriod period, String tzId) {
		try {
			Connection con = con();
			String table = table();
			PreparedStatement ps = con.prepareStatement("UPDATE " + table
					+ " SET START_TIME = ?, NEXT_TIME = ?, RT_PERIOD = ?, TZ_ID = ? WHERE TASK_ID = ? AND EXT_CLASS = ?");
			int n;
			try {
				ps.setLong(1, startTime);
				ps.setLong(2, nextTime);
				if (null == period)
					ps.setNull(3, Types.INTEGER);
				else
					ps.setInt(3, period.getDbValue());
				if (null == tzId)
					ps.setNull(4, Types.VARCHAR);
				else
					ps.setString(4, tzId);
				ps.setLong(5, id);
				ps.setString(6, extClass.getName());
				n = ps.executeUpdate();
			} finally {
				ps.close();
			}
			if (0 != n)
				return;
			ps = con.prepareStatement("INSERT INTO " + table
					+ " (TASK_ID, EXT_CLASS, START_TIME, NEXT_TIME, RT_PERIOD, TZ_ID) VALUES (?, ?, ?, ?, ?, ?)");
			try {
				ps.setLong(1, id);
				ps.setString(2, extClass.getName());
				ps.setLong(3, startTime);
				ps.setLong(4, nextTime);
				if (null == period)
					ps.setNull(5, Types.INTEGER);
				else
					ps.setInt(5, period.getDbValue());
				if (null == tzId)
					ps.setNull(6, Types.VARCHAR);
				else
					ps.setString(6, tzId);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
	}

	/**
	 * Fires the tasks due at the given time, each in a transaction of its own. Returns the number of
	 * tasks fired.
	 */
	public int fireDueTasks(long now) {
		List<Object[]> due = new ArrayList<Object[]>();
		try {
			PreparedStatement ps = con().prepareStatement("SELECT TASK_ID, EXT_CLASS, START_TIME, NEXT_TIME, RT_PERIOD, TZ_ID FROM "
					+ table() + " WHERE NEXT_TIME <= ? ORDER BY NEXT_TIME");
			try {
				ps.setLong(1, now);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Object per = rs.getObject(5);
					due.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4), per, rs.getString(6) });
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
		int res = 0;
		for (Object[] t : due) {
			long id = (Long) t[0];
			String extId = (String) t[1];
			long startTime = (Long) t[2];
			long fireTime = (Long) t[3];
			RTPeriod period = RTPeriod.fromDbValue(t[4]);
			try {
				IPKExtension ext = getExtension(extId);
				if (null == ext)
					throw new IllegalStateException("No recurring task handler " + extId);
				((IPKEPRecurringTask) ext.getInstance()).processTask(id, startTime, fireTime, fireTime < m_initTime);
				afterFiring(id, extId, startTime, fireTime, period, (String) t[5], now);
				ISrvSmartTranFactory.Helper.commit();
				res++;
			} catch (RuntimeException e) {
				ApiAlgs.getLog(this).error("Recurring task " + id + " of " + extId + " failed", e);
				ISrvSmartTranFactory.Helper.pop();
				ISrvSmartTranFactory.Helper.push();
				afterFiring(id, extId, startTime, fireTime, period, (String) t[5], now);
				ISrvSmartTranFactory.Helper.commit();
			}
		}
		return res;
	}

	/**
	 * Records the firing: a one-shot task is deleted, a periodic one moves to its next time.
	 */
	void afterFiring(long id, String extId, long startTime, long fireTime, RTPeriod period, String tzId, long now) {
		try {
			PreparedStatement ps;
			if (null == period) {
				ps = con().prepareStatement("DELETE FROM " + table() + " WHERE TASK_ID = ? AND EXT_CLASS = ? AND NEXT_TIME = ?");
				ps.setLong(1, id);
				ps.setString(2, extId);
				ps.setLong(3, fireTime);
			} else {
				ps = con().prepareStatement("UPDATE " + table() + " SET NEXT_TIME = ?, LAST_FIRED = ? WHERE TASK_ID = ? AND EXT_CLASS = ? AND NEXT_TIME = ?");
				ps.setLong(1, nextTime(startTime, period, tzId, now));
				ps.setLong(2, fireTime);
				ps.setLong(3, id);
				ps.setString(4, extId);
				ps.setLong(5, fireTime);
			}
			try {
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
		}
	}

	/**
	 * The periodical task firing the due recurring tasks.
	 */
	public class Scheduler extends ServerPeriodicalTask {
		@Override
		public void run() {
			fireDueTasks(ITime.ITimeHelper.currentTimeMillis());
		}
	}
}
