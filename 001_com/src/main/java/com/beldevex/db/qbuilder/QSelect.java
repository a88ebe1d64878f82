package com.beldevex.db.qbuilder;

import com.beldevex.db.ddl.Dialect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SELECT over joined tables. The select list holds the columns of every joined table in join
 * order (each in the order of addCol), then the entries of getSelectList(); callers read the
 * result by position.
 *
 * Result labels carry the prefix (<code>F_ID</code>) unless setPrefixesInSelectList(false), in
 * which case they are the field names as given.
 */
public class QSelect extends QStatement {

	public enum JoinType {
		INNER("INNER JOIN"), LEFT_OUTER("LEFT OUTER JOIN");

		private final String m_sql;

		JoinType(String sql) {
			m_sql = sql;
		}

		public String getSql() {
			return m_sql;
		}
	}

	/** A joined table and its join condition. */
	public static class JoinedTable {
		public IQTable qt;
		/** Null for the first table. */
		JoinType joinType;
		String onLeft;
		String onRight;

		JoinedTable(IQTable qt, JoinType joinType, String onLeft, String onRight) {
			this.qt = qt;
			this.joinType = joinType;
			this.onLeft = onLeft;
			this.onRight = onRight;
		}
	}

	/** Extra columns of the select list, after those of the tables. */
	public static class SelectList {
		private final List<String[]> m_cols = new ArrayList<String[]>();

		public SelectList addColumn(String prefix, String col) {
			m_cols.add(new String[] { prefix, col });
			return this;
		}
	}

	protected Map<String, JoinedTable> m_tables = new LinkedHashMap<String, JoinedTable>();
	private JoinedTable m_last;
	private WhereClause m_where;
	private OrderByClause m_orderBy;
	private final SelectList m_selectList = new SelectList();
	private boolean m_prefixesInSelectList = true;

	public QSelect() {
	}

	private QSelect join(IQTable t, JoinType jt, String onLeft, String onRight) {
		JoinedTable j = new JoinedTable(t, jt, onLeft, onRight);
		m_tables.put(t.getPrefix(), j);
		m_last = j;
		return this;
	}

	/** First table (FROM), or a cross join when tables exist already. */
	public QSelect joinLast(IQTable t) {
		return join(t, null, null, null);
	}

	/** Joins on <code>last.ID = new.PARENT_ID</code>. */
	public QSelect joinLast(JoinType jt, IQTable t) {
		return joinLast(jt, "id", "parent_id", t);
	}

	/** Joins on <code>last.lastCol = new.newCol</code>, last being the table joined last. */
	public QSelect joinLast(JoinType jt, String lastCol, String newCol, IQTable t) {
		String left = colRef(m_last.qt.getPrefix(), lastCol);
		return join(t, jt, left, colRef(t.getPrefix(), newCol));
	}

	/** Joins on <code>prefix.col = new.newCol</code>. */
	public QSelect joinByPrefix(JoinType jt, String prefix, String col, String newCol, IQTable t) {
		return join(t, jt, colRef(prefix, col), colRef(t.getPrefix(), newCol));
	}

	public QSelect where(WhereClause wc) {
		m_where = wc;
		return this;
	}

	public QSelect orderBy(OrderByClause oc) {
		m_orderBy = oc;
		return this;
	}

	public IQTable getTable(String prefix) {
		JoinedTable j = m_tables.get(prefix);
		return null == j ? null : j.qt;
	}

	public SelectList getSelectList() {
		return m_selectList;
	}

	public void setPrefixesInSelectList(boolean b) {
		m_prefixesInSelectList = b;
	}

	private void appendItem(StringBuilder sb, String prefix, String col) {
		if (sb.length() > 0)
			sb.append(", ");
		sb.append(colRef(prefix, col));
		Dialect d = Dialect.getCurrent();
		if (!m_prefixesInSelectList)
			sb.append(" AS ").append(d.label(col));
		else if (null != prefix && !prefix.isEmpty())
			sb.append(" AS ").append(d.label((prefix + "_" + col).toUpperCase(java.util.Locale.ENGLISH)));
	}

	@Override
	public String toString() {
		StringBuilder list = new StringBuilder();
		for (JoinedTable j : m_tables.values())
			for (String c : j.qt.getCols().keySet())
				appendItem(list, j.qt.getPrefix(), c);
		for (String[] c : m_selectList.m_cols)
			appendItem(list, c[0], c[1]);
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(list.length() > 0 ? list : "*");
		sb.append(" FROM ");
		boolean first = true;
		List<IQTable> tables = new ArrayList<IQTable>();
		for (JoinedTable j : m_tables.values()) {
			tables.add(j.qt);
			if (first)
				sb.append(tableRef(j.qt));
			else if (null == j.joinType)
				sb.append(", ").append(tableRef(j.qt));
			else
				sb.append(' ').append(j.joinType.getSql()).append(' ').append(tableRef(j.qt)).append(" ON ")
						.append(j.onLeft).append(" = ").append(j.onRight);
			first = false;
		}
		appendWhere(sb, m_where, tables);
		if (null != m_orderBy && !m_orderBy.isEmpty())
			sb.append(" ORDER BY ").append(m_orderBy.toString());
		return sb.toString();
	}
}
