package com.beldevex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Statements of the query builder run against Derby: joins, where terms and order in the order
 * given, positional parameters and columns.
 */
public class QueryBuilderTest {
	@Rule
	public DerbyFixture fx = new DerbyFixture();

	public static class TF extends TableDef {
		static final FieldDef id = FieldDef.createScalarField("id", ColumnType.LONG, true);
		static final FieldDef name = FieldDef.createStringField("name", ColumnType.NVARCHAR, 50, false, null);
		static final FieldDef is_active = FieldDef.createScalarField("is_active", ColumnType.SMALLINT, false);

		public TF() {
			addField(1, id);
			addField(2, name);
			addField(3, is_active);
			addPrimaryKey(4, "pk_id", new String[] { "id" });
		}
	}

	public static class TC extends TableDef {
		static final FieldDef id = FieldDef.createScalarField("id", ColumnType.LONG, true);
		static final FieldDef parent_id = FieldDef.createScalarField("parent_id", ColumnType.LONG, false);
		static final FieldDef size = FieldDef.createScalarField("size", ColumnType.INT, false);

		public TC() {
			addField(1, id);
			addField(2, parent_id);
			addField(3, size);
			addPrimaryKey(4, "pk_id", new String[] { "id" });
			addForeignKey(5, "fk_file", new String[] { "parent_id" }, TF.class.getName(), "pk_id", false);
		}
	}

	/** Active files only, like FTFile.ActiveFiles. */
	static class ActiveF extends SrvTable {
		ActiveF(String prefix) {
			super(TF.class, prefix);
		}

		@Override
		public void onBuildWhere(WhereClause wc) {
			wc.and(new Expr.Compare(getPrefix(), TF.is_active.getName(), "=", 1));
			super.onBuildWhere(wc);
		}
	}

	static class PQInsertF extends PrepSql {
		@Override
		public QStatement buildSql() {
			return new QInsert(new SrvTable(TF.class).addCol(TF.id).addCol(TF.name).addCol(TF.is_active));
		}
	}

	private StmtContainer sc;

	@Before
	public void setUp() throws Exception {
		fx.restart(new TF(), new TC()).upgrade(fx.con);
		sc = new StmtContainer(null, fx.con, null);
		Object[][] files = { { 1L, "b", 1 }, { 2L, "a", 1 }, { 3L, "c", 0 } };
		for (Object[] f : files) {
			PrepStmt ps = sc.prepareStatement(PQInsertF.class);
			for (int i = 0; i < f.length; i++)
				ps.setObject(i + 1, f[i]);
			ps.execute();
		}
		PrepStmt ps = sc.prepareStatement(new QInsert(new SrvTable(TC.class).addCol(TC.id).addCol(TC.parent_id)
				.addCol(TC.size)).toString());
		ps.setLong(1, 10);
		ps.setLong(2, 1);
		ps.setObject(3, 7);
		ps.execute();
	}

	@After
	public void tearDown() {
		sc.close();
	}

	@Test
	public void joinWhereOrderAndPositions() {
		QSelect q = new QSelect().joinLast(new SrvTable(TF.class, "F").addCol(TF.id).addCol(TF.name))
				.joinByPrefix(QSelect.JoinType.LEFT_OUTER, "F", "id", "parent_id", new SrvTable(TC.class, "C").addCol(TC.size))
				.where(new WhereClause().and(new Expr.In("F", "id", Arrays.asList(1L, 2L, 3L), true))
						.andCompare("F", "is_active", "="))
				.orderBy(new OrderByClause().add(new OrderByClause.DescColumn("F", "name")));
		PrepStmt ps = sc.prepareStatement(q.toString());
		ps.setObject(1, 1);
		ResSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(1L, rs.getLong(1));
		assertEquals("b", rs.getString(2));
		assertEquals(7, rs.getInt(3));
		assertTrue(rs.next());
		assertEquals("a", rs.getString(2));
		assertNull(rs.getObject(3));
		assertFalse(rs.next());
	}

	@Test
	public void emptyInMatchesNothing() {
		QSelect q = new QSelect().joinLast(new SrvTable(TF.class, "F").addCol(TF.id))
				.where(new WhereClause().and(new Expr.In("F", "id", Collections.emptyList(), true)));
		assertFalse(sc.getStatement().executeQuery(q.toString(), "test").next());
	}

	@Test
	public void tableHookAddsWhereAndBracketsKeepParameterOrder() {
		QSelect q = new QSelect().joinLast(new ActiveF("F").addCol(TF.id))
				.where(new WhereClause().and(new Expr.Brackets().and(new Expr.Compare("F", "id", "=", null, null))
						.or(new Expr.Compare("F", "id", "=", null, null))))
				.orderBy(new OrderByClause().addCol("F", "id"));
		PrepStmt ps = sc.prepareStatement(q.toString());
		ps.setLong(1, 3);
		ps.setLong(2, 2);
		ResSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(2L, rs.getLong(1));
		assertFalse(rs.next());

		QSelect hookOnly = new QSelect().joinLast(new ActiveF("F").addCol(TF.id));
		rs = sc.getStatement().executeQuery(hookOnly.toString(), "test");
		int n = 0;
		while (rs.next())
			n++;
		assertEquals(2, n);
	}

	@Test
	public void labelsWithoutPrefixesAreFieldNames() {
		QSelect q = new QSelect();
		q.setPrefixesInSelectList(false);
		q.joinLast(new SrvTable(TF.class, "F").addCol(TF.name)).where(new WhereClause().andCompare("F", "id", "="));
		PrepStmt ps = sc.prepareStatement(q.toString());
		ps.setLong(1, 2);
		ResSet rs = ps.executeQuery();
		assertEquals(Arrays.asList("name"), rs.getColumns());
		assertTrue(rs.next());
		assertEquals("a", rs.getObject(TF.name));
	}

	@Test
	public void updateBindsSetBeforeWhereAndDeleteRemoves() {
		PrepStmt ps = sc.prepareStatement(new QUpdate(new SrvTable(TF.class).addCol(TF.name))
				.where(new WhereClause().andCompare("", "id", "=")).toString());
		ps.setObject(1, "z");
		ps.setLong(2, 2);
		ps.execute();
		ps = sc.prepareStatement(new QDelete(new SrvTable(TC.class)).where(new WhereClause().andCompare("", "id", "="))
				.toString());
		ps.setLong(1, 10);
		ps.execute();
		ResSet rs = sc.getStatement().executeQuery(new QSelect().joinLast(new SrvTable(TF.class, "F").addCol(TF.name))
				.where(new WhereClause().and(new Expr.IsNull("F", "name", false)).andCompare("F", "id", "=", "F", "id"))
				.orderBy(new OrderByClause().addCol("F", "name")).toString(), "test");
		assertTrue(rs.next());
		assertEquals("b", rs.getString(1));
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals("z", rs.getString(1));
		assertFalse(sc.getStatement().executeQuery(new QSelect().joinLast(new SrvTable(TC.class, "C").addCol(TC.id))
				.toString(), "test").next());
	}
}
