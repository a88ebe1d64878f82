package com.beldevex.db.test;

import com.beldevex.utils.FileAlgs;

import java.io.File;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Base of the tests that need the test database: by default a Derby embedded database made
 * fresh in the test folder on first use; the test properties dbDriver, dbUrl, dbUser and
 * dbPassword select another one.
 */
public class DBTestCase extends TFTestCase {
	public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	public static BasicDataSource DATA_SOURCE;

	public DBTestCase() {
	}

	public DBTestCase(String name) {
		super(name);
	}

	public static synchronized BasicDataSource getDataSource() {
		if (null == DATA_SOURCE) {
			BasicDataSource ds = new PooledTestConnection();
			String url = getTestProperty("dbUrl");
			if (null == url) {
				File db = new File(getTfTestFolder(), "db");
				FileAlgs.delTree(db, true);
				url = "jdbc:derby:" + db.getAbsolutePath() + ";create=true";
				ds.setDriverClassName(DERBY_DRIVER);
			} else
				ds.setDriverClassName(getTestProperty("dbDriver"));
			ds.setUrl(url);
			if (null != getTestProperty("dbUser"))
				ds.setUsername(getTestProperty("dbUser"));
			if (null != getTestProperty("dbPassword"))
				ds.setPassword(getTestProperty("dbPassword"));
			ds.setDefaultAutoCommit(false);
			// The pool sizes the setup wizard offers by default.
			ds.setMaxActive(20);
			ds.setMaxIdle(10);
			DATA_SOURCE = ds;
		}
		return DATA_SOURCE;
	}

	/** Test data source as the server's connection pool. */
	static class PooledTestConnection extends BasicDataSource implements com.beldevex.server.srvapi.IPooledConnection {
		public java.sql.Connection getPooledConnection() throws java.sql.SQLException {
			return getConnection();
		}

		public void returnConnection(java.sql.Connection con) {
			try {
				con.close();
			} catch (java.sql.SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
