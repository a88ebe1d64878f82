package com.beldevex.db.dml;

import org.apache.commons.logging.LogFactory;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A plain statement with unchecked exceptions. The trace key names the caller in the log.
 */
public class Stmt {
	private final Statement m_st;
	private final StmtOwner m_owner;

	Stmt(Statement st, StmtOwner owner) {
		m_st = st;
		m_owner = owner;
		owner.add(this);
	}

	public Statement getStatement() {
		return m_st;
	}

	public ResSet executeQuery(String sql, String traceKey) {
		trace(sql, traceKey);
		try {
			ResSet rs = new ResSet(m_st.executeQuery(sql));
			m_owner.add(rs);
			return rs;
		} catch (SQLException e) {
			throw new EDBException(e, sql);
		}
	}

	public boolean execute(String sql, String traceKey) {
		trace(sql, traceKey);
		try {
			return m_st.execute(sql);
		} catch (SQLException e) {
			throw new EDBException(e, sql);
		}
	}

	private void trace(String sql, String traceKey) {
		org.apache.commons.logging.Log log = LogFactory.getLog(Stmt.class);
		if (log.isTraceEnabled())
			log.trace(traceKey + ": " + sql);
	}

	void closeStatement() {
		try {
			m_st.close();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}
}
