package com.beldevex.db.qbuilder;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.db.ddl.UpgradeRunner;

import java.util.Collections;

/**
 * <code>DELETE FROM T WHERE ...</code>
 */
public class QDelete extends QStatement {
	private final IQTable m_table;
	private WhereClause m_where;

	public QDelete(IQTable t) {
		m_table = t;
	}

	public QDelete where(WhereClause wc) {
		m_where = wc;
		return this;
	}

	@Override
	public String toString() {
		String p = m_table.getPrefix();
		StringBuilder sb = new StringBuilder("DELETE ");
		UpgradeRunner.DbType t = Dialect.getCurrent().getDbType();
		if (!p.isEmpty() && (UpgradeRunner.DbType.MSSQL == t || UpgradeRunner.DbType.MYSQL == t))
			sb.append(p).append(' ');
		sb.append("FROM ").append(tableRef(m_table));
		appendWhere(sb, m_where, Collections.singletonList(m_table));
		return sb.toString();
	}
}
