package com.beldevex.db.test;

import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.server.plugins.kernel.tables.TCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A started server has its whole schema; a schema one step older is brought up to date at the
 * next start.
 */
public class SchemaUpgradeTest extends ServerTestCase {

	public void testOlderSchemaIsUpgradedAtStart() throws Exception {
		assertFalse(getServer().isDbModificationNeeded());
		String t = getServer().getTableDbName(TCollection.class.getName());
		Connection con = getDataSource().getConnection();
		try {
			// TCollection as it was before step 13 added "size".
			Statement st = con.createStatement();
			st.execute("ALTER TABLE " + t + " DROP COLUMN \"SIZE\"");
			st.close();
			PreparedStatement ps = con.prepareStatement("UPDATE " + UpgradeRunner.TABLES_TABLE
					+ " SET VERSION = 12 WHERE ENTITY_NAME = ?");
			ps.setString(1, TCollection.class.getName());
			assertEquals(1, ps.executeUpdate());
			ps.close();
			con.commit();
		} finally {
			con.close();
		}

		tearDown();
		setUp();

		assertTrue(m_wasDbModificationNeeded);
		assertFalse(getServer().isDbModificationNeeded());
		con = getDataSource().getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT MIN(\"SIZE\") FROM " + t);
			assertTrue(rs.next());
			rs.close();
		} finally {
			con.close();
		}
	}
}
