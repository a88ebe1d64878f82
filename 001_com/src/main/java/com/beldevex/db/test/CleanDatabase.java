package com.beldevex.db.test;

import com.beldevex.db.ddl.UpgradeRunner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Drops every table of the test database: foreign keys first, then the tables.
 */
public class CleanDatabase {

	public static void run(DBTestCase tc, Log log) throws SQLException {
		Connection con = tc.getDataSource().getConnection();
		try {
			UpgradeRunner.DbType type = UpgradeRunner.getDbType(con);
			DatabaseMetaData md = con.getMetaData();
			String schema = UpgradeRunner.DbType.MYSQL == type ? null : md.getUserName();
			String catalog = UpgradeRunner.DbType.MYSQL == type ? con.getCatalog() : null;
			if (UpgradeRunner.DbType.MSSQL == type)
				schema = "dbo";
			List<String> tables = new ArrayList<String>();
			ResultSet rs = md.getTables(catalog, schema, "%", new String[] { "TABLE" });
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
			rs.close();
			Statement st = con.createStatement();
			try {
				for (String t : tables) {
					List<String> fks = new ArrayList<String>();
					rs = md.getImportedKeys(catalog, schema, t);
					while (rs.next())
						if (!fks.contains(rs.getString("FK_NAME")))
							fks.add(rs.getString("FK_NAME"));
					rs.close();
					for (String fk : fks) {
						String sql = "ALTER TABLE " + t + (UpgradeRunner.DbType.MYSQL == type ? " DROP FOREIGN KEY " : " DROP CONSTRAINT ") + fk;
						log.trace(sql);
						st.execute(sql);
					}
				}
				for (String t : tables) {
					log.trace("DROP TABLE " + t);
					st.execute("DROP TABLE " + t);
				}
			} finally {
				st.close();
			}
			if (!con.getAutoCommit())
				con.commit();
		} finally {
			con.close();
		}
	}
}
