package com.beldevex.db;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A fresh Derby embedded database in a temporary folder, with an UpgradeRunner over it and an Api
 * (ISODbInfo, IPooledConnection) pushed on the ApiStack.
 */
public class DerbyFixture extends ExternalResource {
	private final TemporaryFolder m_tmp = new TemporaryFolder();
	private String m_url;
	public Connection con;
	public UpgradeRunner runner = new UpgradeRunner();

	@Override
	protected void before() throws Throwable {
		m_tmp.create();
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		m_url = "jdbc:derby:" + new File(m_tmp.getRoot(), "db").getAbsolutePath();
		con = connect();
		Api api = new Api();
		api.setIntfImplementor(ISODbInfo.class, new ISODbInfo() {
			public String getTableDbName(String entityName) {
				return runner.getTableDbName(entityName);
			}

			public Collection<String> getCompletedDataPreparationProcedures() {
				return Collections.emptyList();
			}
		});
		api.setIntfImplementor(IPooledConnection.class, new IPooledConnection() {
			public Connection getPooledConnection() throws SQLException {
				return connect();
			}

			public void returnConnection(Connection c) {
				try {
					c.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		});
		ApiStack.pushApi(api);
	}

	public Connection connect() throws SQLException {
		Connection c = DriverManager.getConnection(m_url + ";create=true");
		c.setAutoCommit(false);
		return c;
	}

	/** A new runner, as after a restart, over the same database. */
	public UpgradeRunner restart(TableDef... defs) throws SQLException {
		runner = new UpgradeRunner();
		for (TableDef td : defs)
			runner.register(td);
		runner.load(con);
		return runner;
	}

	@Override
	protected void after() {
		ApiStack.popApi();
		try {
			con.close();
		} catch (SQLException e) {
		}
		try {
			DriverManager.getConnection(m_url + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a successful shutdown as an exception.
		}
		m_tmp.delete();
	}
}
