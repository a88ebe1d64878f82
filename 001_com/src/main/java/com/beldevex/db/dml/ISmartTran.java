package com.beldevex.db.dml;

import com.beldevex.utils.IName;

/**
 * A database transaction: statements on its connection, closed at commit, and single-table
 * changes by TableDef class.
 */
public interface ISmartTran {

	/** A where value that renders <code>col BETWEEN ? AND ?</code>. */
	public static class Between {
		private final Object m_from;
		private final Object m_to;

		public Between(Object from, Object to) {
			m_from = from;
			m_to = to;
		}

		public Object getFrom() {
			return m_from;
		}

		public Object getTo() {
			return m_to;
		}
	}

	/** An order-by entry that renders <code>col DESC</code>. */
	public static class DescName implements IName {
		private final String m_name;

		public DescName(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}
	}

	Stmt getStatement();

	PrepStmt prepareStatement(String sql, String traceKey);

	PrepStmt prepareStatement(String sql);

	void closeStatement(PrepStmt ps);

	void commit();

	<T extends BusinessLogic> T instantiateBL(Class<T> cls);

	void update(Class table, IName[] set, Object[] vals, IName[] whereCols, Object[] whereVals);

	void delete(Class table, IName[] whereCols, Object[] whereVals);
}
