package com.beldevex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.ddl.UpgradeRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;

/**
 * Schema creation and upgrade from numbered table definitions on Derby.
 */
public class UpgradeRunnerTest {
	@Rule
	public DerbyFixture fx = new DerbyFixture();

	static final FieldDef ID = FieldDef.createScalarField("id", ColumnType.LONG, true);
	static final FieldDef PARENT = FieldDef.createScalarField("parent_id", ColumnType.LONG, false);
	static final FieldDef NAME = FieldDef.createStringField("name", ColumnType.NVARCHAR, 50, false, null);
	static final FieldDef SIZE = FieldDef.createScalarField("size", ColumnType.INT, false);

	static TableDef item(boolean v2) {
		TableDef td = new TableDef("test.Item");
		td.addField(1, ID);
		td.addField(2, NAME);
		td.addField(3, SIZE);
		td.addPrimaryKey(4, "pk_id", new String[] { "id" });
		td.addIndex(5, "idx_name", new String[] { "name" }, false, true);
		if (v2) {
			td.addScalarField(6, "flag", ColumnType.SMALLINT, true, 1);
			td.deleteIndex(7, "idx_name");
			td.deleteField(8, "size");
			td.addIndex(9, "idx_flag", new String[] { "flag", "name" }, true, true);
		}
		return td;
	}

	/** Table with pk_id, idx_parent and fk_ref to the other table, as TFile/TCollection do. */
	static TableDef linked(String entity, String refEntity, boolean cascade) {
		TableDef td = new TableDef(entity);
		td.addField(1, ID);
		td.addField(2, PARENT);
		td.addPrimaryKey(3, "pk_id", new String[] { "id" });
		td.addIndex(4, "idx_parent", new String[] { "parent_id" }, false, true);
		td.addForeignKey(5, "fk_ref", new String[] { "parent_id" }, refEntity, "pk_id", cascade);
		return td;
	}

	private void exec(String sql) throws SQLException {
		Statement st = fx.con.createStatement();
		try {
			st.execute(sql);
		} finally {
			st.close();
		}
	}

	@Test
	public void createThenUpgradeKeepsRowsAndAppliesOnlyNewSteps() throws Exception {
		UpgradeRunner r = fx.restart(item(false));
		assertTrue(r.isModificationNeeded());
		r.upgrade(fx.con);
		String t = r.getTableDbName("test.Item");
		exec("INSERT INTO " + t + " (\"ID\", \"NAME\", \"SIZE\") VALUES (1, 'a', 3)");
		fx.con.commit();
		assertEquals(5, fx.restart(item(false)).getStoredVersion("test.Item"));
		assertFalse(fx.runner.isModificationNeeded());

		r = fx.restart(item(true));
		assertTrue(r.isModificationNeeded());
		r.upgrade(fx.con);
		assertEquals(t, r.getTableDbName("test.Item"));
		Statement st = fx.con.createStatement();
		ResultSet rs = st.executeQuery("SELECT \"FLAG\", \"NAME\" FROM " + t);
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals("a", rs.getString(2));
		st.close();
		try {
			exec("SELECT \"SIZE\" FROM " + t);
			fail("deleted column still there");
		} catch (SQLException e) {
		}
		r = fx.restart(item(true));
		assertEquals(9, r.getStoredVersion("test.Item"));
		assertFalse(r.isModificationNeeded());
	}

	@Test
	public void repeatedConstraintNamesCyclicKeysAndCascade() throws Exception {
		// B's rows go with their A row; A refers to B without a database constraint.
		UpgradeRunner r = fx.restart(linked("test.A", "test.B", false), linked("test.B", "test.A", true));
		r.upgrade(fx.con);
		String a = r.getTableDbName("test.A");
		String b = r.getTableDbName("test.B");
		exec("INSERT INTO " + a + " (\"ID\", \"PARENT_ID\") VALUES (1, 99)");
		exec("INSERT INTO " + b + " (\"ID\", \"PARENT_ID\") VALUES (2, 1)");
		try {
			exec("INSERT INTO " + b + " (\"ID\", \"PARENT_ID\") VALUES (3, 98)");
			fail("cascading foreign key not enforced");
		} catch (SQLException e) {
		}
		exec("DELETE FROM " + a);
		ResultSet rs = fx.con.createStatement().executeQuery("SELECT COUNT(*) FROM " + b);
		rs.next();
		assertEquals(0, rs.getInt(1));
	}

	@Test(expected = TableDef.EReferenceError.class)
	public void foreignKeyToUnknownTableIsAReferenceError() throws Exception {
		fx.restart(linked("test.A", "test.Missing", false)).isModificationNeeded();
	}

	@Test(expected = TableDef.ENameRedefinition.class)
	public void fieldDefinedTwiceIsRejected() {
		TableDef td = new TableDef("test.Dup");
		td.addField(1, ID);
		td.addField(2, FieldDef.createScalarField("ID", ColumnType.INT, false));
	}
}
