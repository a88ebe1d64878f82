package com.beldevex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ISmartTran;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.SmartTran;
import com.beldevex.server.plugins.kernel.IdGenerator;
import com.beldevex.server.plugins.kernel.tables.NextId;
import com.beldevex.utils.IName;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * Transactions and single-table business logic on Derby; id blocks.
 */
public class TransactionTest {
	@Rule
	public DerbyFixture fx = new DerbyFixture();

	public static class TProp extends TableDef {
		static final FieldDef key = FieldDef.createStringField("pkey", ColumnType.VARCHAR, 50, true, null);
		static final FieldDef val = FieldDef.createScalarField("val", ColumnType.LONG, false);

		public TProp() {
			addField(1, key);
			addField(2, val);
			addPrimaryKey(3, "pk", new String[] { "pkey" });
		}

		public static class BL extends BusinessLogic {
			public Class getTable() {
				return TProp.class;
			}

			void put(String k, Long v) {
				insert(new IName[] { key, val }, new Object[] { k, v });
			}

			ResSet find(Object keys, Object vals) {
				return select(new IName[] { key, val }, new IName[] { key, val }, new Object[] { keys, vals },
						new IName[] { new ISmartTran.DescName(key.getName()) });
			}
		}
	}

	private static int count(ResSet rs) {
		int n = 0;
		while (rs.next())
			n++;
		return n;
	}

	@Test
	public void commitIsSeenByOthersRollbackIsNot() throws Exception {
		fx.restart(new TProp()).upgrade(fx.con);
		SmartTran tr = new SmartTran(fx.con);
		tr.instantiateBL(TProp.BL.class).put("a", 1L);
		tr.rollback();
		tr.instantiateBL(TProp.BL.class).put("b", 2L);
		tr.commit();
		Connection other = fx.connect();
		try {
			SmartTran tr2 = new SmartTran(other);
			ResSet rs = tr2.instantiateBL(TProp.BL.class).find(Arrays.asList("a", "b"), new ISmartTran.Between(0L, 10L));
			assertTrue(rs.next());
			assertEquals("b", rs.getString(1));
			assertFalse(rs.next());
			tr2.commit();
		} finally {
			other.close();
		}
	}

	@Test
	public void whereValuesRenderInNullAndOrder() throws Exception {
		fx.restart(new TProp()).upgrade(fx.con);
		SmartTran tr = new SmartTran(fx.con);
		TProp.BL bl = tr.instantiateBL(TProp.BL.class);
		bl.put("a", 1L);
		bl.put("b", null);
		bl.put("c", 3L);
		ResSet rs = bl.find(Arrays.asList("a", "c"), new ISmartTran.Between(1L, 3L));
		assertTrue(rs.next());
		assertEquals("c", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("a", rs.getString(1));
		assertEquals(1, count(bl.find(Arrays.asList("a", "b"), null)));
		tr.update(TProp.class, new IName[] { TProp.val }, new Object[] { null }, new IName[] { TProp.key },
				new Object[] { "c" });
		assertEquals(2, count(bl.find(Arrays.asList("a", "b", "c"), null)));
		tr.delete(TProp.class, new IName[0], new Object[0]);
		assertEquals(0, count(bl.find(Arrays.asList("a", "b", "c"), null)));
		tr.commit();
	}

	@Test
	public void idBlocksNeverRepeatAcrossRestarts() throws Exception {
		NextId t = new NextId("test.Ids");
		fx.restart(t).upgrade(fx.con);
		IdGenerator g1 = new IdGenerator(3, t);
		HashMap<Long, Boolean> seen = new HashMap<Long, Boolean>();
		long last = 0;
		for (int i = 0; i < 7; i++) {
			long id = g1.getKey();
			assertTrue(id > last);
			last = id;
			seen.put(id, true);
		}
		IdGenerator g2 = new IdGenerator(3, t);
		for (int i = 0; i < 5; i++)
			assertFalse(seen.containsKey(g2.getKey()));
		assertTrue(g1.getKey() > last);
	}
}
