package com.beldevex.db.qbuilder;

import com.beldevex.utils.IName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Table of a statement by physical name.
 */
public class QTable implements IQTable {
	private final String m_dbName;
	private final String m_prefix;
	private final Map<String, String> m_cols = new LinkedHashMap<String, String>();

	public QTable(String dbName) {
		this(dbName, "");
	}

	public QTable(String dbName, String prefix) {
		m_dbName = dbName;
		m_prefix = null == prefix ? "" : prefix;
	}

	public QTable addCol(String col) {
		m_cols.put(col, col);
		return this;
	}

	public QTable addCol(IName col) {
		return addCol(col.getName());
	}

	public Map<String, String> getCols() {
		return m_cols;
	}

	public String getPrefix() {
		return m_prefix;
	}

	public String getDbName() {
		return m_dbName;
	}

	public void onBuildWhere(WhereClause wc) {
	}
}
