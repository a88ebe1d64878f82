package com.beldevex.db.test;

import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A started server has its whole schema; a schema one step older is brought up to date at the
 * next start.
 */
public class SchemaUpgradeTest extends ServerTestCase {

	private boolean hasIndex(String table, String index) throws Exception {
		Connection con = getDataSource().getConnection();
		try {
			ResultSet rs = con.getMetaData().getIndexInfo(null, null, table, false, false);
			while (rs.next())
				if (index.equalsIgnoreCase(rs.getString("INDEX_NAME")))
					return true;
			return false;
		} finally {
			con.close();
		}
	}

	public void testOlderSchemaIsUpgradedAtStart() throws Exception {
		assertFalse(getServer().isDbModificationNeeded());
		String entity = TEmailInvitation.class.getName();
		String t = getServer().getTableDbName(entity);
		String idx = new UpgradeRunner().constraintDbName(t, TEmailInvitation.INVITER_STATUS);
		assertTrue(hasIndex(t, idx));
		Connection con = getDataSource().getConnection();
		try {
			// The table as it was before its last step (12) added the index.
			Statement st = con.createStatement();
			st.execute("DROP INDEX " + idx);
			st.close();
			PreparedStatement ps = con.prepareStatement("UPDATE " + UpgradeRunner.TABLES_TABLE
					+ " SET VERSION = 11 WHERE ENTITY_NAME = ?");
			ps.setString(1, entity);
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
		assertTrue(hasIndex(t, idx));
	}
}
