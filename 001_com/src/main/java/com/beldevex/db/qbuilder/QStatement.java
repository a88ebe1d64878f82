package com.beldevex.db.qbuilder;

import com.beldevex.db.ddl.Dialect;

/**
 * A statement built from tables and clauses; toString returns its SQL. Parameters are positional
 * <code>?</code> in text order.
 */
public abstract class QStatement {

	/** Column reference: <code>P.COL</code>, or <code>COL</code> for the empty prefix. */
	static String colRef(String prefix, String col) {
		String c = Dialect.getCurrent().column(col);
		return (null == prefix || prefix.isEmpty()) ? c : prefix + "." + c;
	}

	/** Table reference with its alias, if any. */
	static String tableRef(IQTable t) {
		String p = t.getPrefix();
		return (null == p || p.isEmpty()) ? t.getDbName() : t.getDbName() + " " + p;
	}

	/** Renders the where clause of a statement's tables: given terms, then the tables' own. */
	static void appendWhere(StringBuilder sb, WhereClause wc, Iterable<IQTable> tables) {
		WhereClause all = new WhereClause();
		if (null != wc)
			all.addAll(wc);
		for (IQTable t : tables)
			t.onBuildWhere(all);
		if (!all.isEmpty())
			sb.append(" WHERE ").append(all.toString());
	}

	@Override
	public abstract String toString();
}
