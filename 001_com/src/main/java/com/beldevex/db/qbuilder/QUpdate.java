package com.beldevex.db.qbuilder;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.db.ddl.UpgradeRunner;

import java.util.Collections;

/**
 * <code>UPDATE T SET C1 = ?, ..., Cn = ? WHERE ...</code>: the SET parameters come first.
 */
public class QUpdate extends QStatement {
	private final IQTable m_table;
	private WhereClause m_where;

	public QUpdate(IQTable t) {
		m_table = t;
	}

	public QUpdate where(WhereClause wc) {
		m_where = wc;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder set = new StringBuilder();
		for (String c : m_table.getCols().keySet()) {
			if (set.length() > 0)
				set.append(", ");
			set.append(colRef(null, c)).append(" = ?");
		}
		String p = m_table.getPrefix();
		StringBuilder sb = new StringBuilder("UPDATE ");
		boolean mssqlAlias = !p.isEmpty() && UpgradeRunner.DbType.MSSQL == Dialect.getCurrent().getDbType();
		sb.append(mssqlAlias ? p : tableRef(m_table)).append(" SET ").append(set);
		if (mssqlAlias)
			sb.append(" FROM ").append(tableRef(m_table));
		appendWhere(sb, m_where, Collections.singletonList(m_table));
		return sb.toString();
	}
}
