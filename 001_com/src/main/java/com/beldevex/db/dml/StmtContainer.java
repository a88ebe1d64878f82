package com.beldevex.db.dml;

import com.beldevex.server.srvapi.ISrvPrepSqlGetter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement container over a connection, inside a transaction or (tran null) on a private
 * connection. SQL of PrepSql classes comes from the getter's cache when there is one.
 */
public class StmtContainer implements IStmtContainer {
	private final ISmartTran m_tran;
	private final Connection m_con;
	private final ISrvPrepSqlGetter m_getter;
	private final StmtOwner m_owner = new StmtOwner();

	public StmtContainer(ISmartTran tran, Connection con, ISrvPrepSqlGetter getter) {
		m_tran = tran;
		m_con = con;
		m_getter = getter;
	}

	public static String getSql(ISrvPrepSqlGetter getter, Class<? extends PrepSql> cls) {
		if (null != getter)
			return getter.getSql(cls);
		return PrepSqlCache.buildSql(cls);
	}

	public PrepStmt prepareStatement(Class<? extends PrepSql> cls) {
		return prepareStatement(getSql(m_getter, cls));
	}

	public PrepStmt prepareStatement(Class<? extends PrepSql> cls, int resultSetType, int resultSetConcurrency) {
		String sql = getSql(m_getter, cls);
		try {
			return new PrepStmt(m_con.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, m_owner);
		} catch (SQLException e) {
			throw new EDBException(e, sql);
		}
	}

	public PrepStmt prepareStatement(String sql) {
		try {
			return new PrepStmt(m_con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
					sql, m_owner);
		} catch (SQLException e) {
			throw new EDBException(e, sql);
		}
	}

	public Stmt getStatement() {
		try {
			return new Stmt(m_con.createStatement(), m_owner);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public ResSet executeQuery(Class<? extends PrepSql> cls, long id) {
		PrepStmt ps = prepareStatement(cls);
		ps.setLong(1, id);
		return ps.executeQuery();
	}

	public void close() {
		m_owner.closeAll();
	}
}
