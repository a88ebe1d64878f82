package com.beldevex.db.qbuilder;

/**
 * <code>INSERT INTO T (C1, ..., Cn) VALUES (?, ..., ?)</code> over the table's columns.
 */
public class QInsert extends QStatement {
	private final IQTable m_table;

	public QInsert(IQTable t) {
		m_table = t;
	}

	@Override
	public String toString() {
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (String c : m_table.getCols().keySet()) {
			if (cols.length() > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append(colRef(null, c));
			vals.append('?');
		}
		return "INSERT INTO " + m_table.getDbName() + " (" + cols + ") VALUES (" + vals + ")";
	}
}
