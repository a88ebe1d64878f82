package com.beldevex.server.plugins.kernel.ext.br;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.dbo.DBOUpgProcedure;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.server.plugins.kernel.IdGenerator;
import com.beldevex.server.plugins.kernel.ep.br.IBackupStorage;
import com.beldevex.server.plugins.kernel.ep.br.IRestoreStorage;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestoreEntry;
import com.beldevex.server.plugins.kernel.upg_procedures.BreakIdGenerator;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.IMiscIdGenerator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The rows of every registered table (one file per table under KEY_DB). Restore empties the
 * registered tables and inserts the stored rows, column by column name, into the tables as they are
 * now; the id generators first drop the ids they hold in memory, so they go on from the restored
 * counters. Runs in Upgrade mode
 * (UpgradeRunner and Connection on the ApiStack).
 */
public class BackupRestoreDatabase extends PKEPBackupRestoreEntry {

	public static final String KEY_DB = "db";

	static File tempFolder() throws IOException {
		File f = File.createTempFile("pkdb", "");
		f.delete();
		f.mkdirs();
		return f;
	}

	static Object readValue(ResultSet rs, int col, int sqlType) throws SQLException {
		switch (sqlType) {
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(col);
		case Types.CLOB:
		case Types.NCLOB:
			return rs.getString(col);
		default:
			return rs.getObject(col);
		}
	}

	public void backup(IBackupStorage stg) {
		UpgradeRunner runner = ApiStack.getInterface(UpgradeRunner.class);
		Connection con = ApiStack.getInterface(Connection.class);
		try {
			File tmp = tempFolder();
			try {
				int n = 0;
				for (TableDef td : runner.getTableDefs()) {
					if (runner.getStoredVersion(td.getEntityName()) < 0)
						continue;
					ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
							new FileOutputStream(new File(tmp, String.format("%05d.rows", n++)))));
					try {
						oos.writeUTF(td.getEntityName());
						Statement st = con.createStatement();
						try {
							ResultSet rs = st.executeQuery("SELECT * FROM " + runner.getTableDbName(td.getEntityName()));
							ResultSetMetaData md = rs.getMetaData();
							ArrayList<String> cols = new ArrayList<String>();
							for (int i = 1; i <= md.getColumnCount(); i++)
								cols.add(md.getColumnName(i).toUpperCase(Locale.ENGLISH));
							oos.writeObject(cols);
							while (rs.next()) {
								Serializable[] row = new Serializable[cols.size()];
								for (int i = 0; i < row.length; i++)
									row[i] = (Serializable) readValue(rs, i + 1, md.getColumnType(i + 1));
								oos.writeObject(row);
								oos.reset();
							}
						} finally {
							st.close();
						}
					} finally {
						oos.close();
					}
				}
				stg.writeFolder(KEY_DB, tmp);
			} finally {
				TFUtils.delTree(tmp, true);
			}
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void restore(IRestoreStorage stg) {
		UpgradeRunner runner = ApiStack.getInterface(UpgradeRunner.class);
		Connection con = ApiStack.getInterface(Connection.class);
		try {
			File tmp = tempFolder();
			try {
				stg.restoreFolder(KEY_DB, tmp);
				File[] files = tmp.listFiles();
				if (null == files || 0 == files.length)
					return;
				// the generators drop the ids they hold in memory (their counters move in the data
				// replaced below), so they go on from the restored counters
				for (Class<?> c : new Class<?>[] { IIdGenerator.class, IMiscIdGenerator.class }) {
					Object g = ApiStack.queryInterface(c);
					if (g instanceof IdGenerator)
						((IdGenerator) g).breakGenerator();
				}
				IBasicServer srv = ApiStack.queryInterface(IBasicServer.class);
				PKEPDBObjects dbos = null == srv ? null : srv.getExtensionPoint(PKEPDBObjects.class);
				if (null != dbos)
					for (IPKExtension ext : dbos.getExtensions().values()) {
						Object o = ext.getInstance();
						if (o instanceof DBOUpgProcedure && ((DBOUpgProcedure) o).getProcedure() instanceof BreakIdGenerator)
							((DBOUpgProcedure) o).getProcedure().run();
					}
				List<TableDef> tables = new ArrayList<TableDef>();
				for (TableDef td : runner.getTableDefs())
					if (runner.getStoredVersion(td.getEntityName()) >= 0)
						tables.add(td);
				for (int i = tables.size() - 1; i >= 0; i--) {
					Statement st = con.createStatement();
					try {
						st.executeUpdate("DELETE FROM " + runner.getTableDbName(tables.get(i).getEntityName()));
					} finally {
						st.close();
					}
				}
				Map<String, File> byEntity = new HashMap<String, File>();
				for (File f : files) {
					ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
					try {
						byEntity.put(ois.readUTF(), f);
					} finally {
						ois.close();
					}
				}
				for (TableDef td : tables) {
					File f = byEntity.get(td.getEntityName());
					if (null != f)
						insertRows(con, runner.getTableDbName(td.getEntityName()), f);
				}
				con.commit();
			} finally {
				TFUtils.delTree(tmp, true);
			}
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static void insertRows(Connection con, String table, File f) throws Exception {
		Set<String> current = new HashSet<String>();
		Statement st = con.createStatement();
		try {
			ResultSetMetaData md = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0").getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				current.add(md.getColumnName(i).toUpperCase(Locale.ENGLISH));
		} finally {
			st.close();
		}
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
		try {
			ois.readUTF();
			List<String> cols = (List<String>) ois.readObject();
			List<Integer> idx = new ArrayList<Integer>();
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < cols.size(); i++)
				if (current.contains(cols.get(i))) {
					idx.add(i);
					names.append(names.length() > 0 ? ", " : "").append(Dialect.getCurrent().column(cols.get(i)));
					marks.append(marks.length() > 0 ? ", ?" : "?");
				}
			if (idx.isEmpty())
				return;
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
			try {
				ParameterMetaData pmd = ps.getParameterMetaData();
				while (true) {
					Object[] row;
					try {
						row = (Object[]) ois.readObject();
					} catch (EOFException e) {
						break;
					}
					for (int i = 0; i < idx.size(); i++) {
						Object v = row[idx.get(i)];
						if (null == v)
							ps.setNull(i + 1, pmd.getParameterType(i + 1));
						else if (v instanceof byte[])
							ps.setBytes(i + 1, (byte[]) v);
						else
							ps.setObject(i + 1, v);
					}
					ps.executeUpdate();
				}
			} finally {
				ps.close();
			}
		} finally {
			ois.close();
		}
	}
}
