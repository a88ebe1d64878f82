package com.beldevex.db.dml;

import com.beldevex.utils.IName;

import org.apache.commons.logging.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC transaction over one connection (auto-commit off). Its statements and result sets are
 * closed at commit and rollback.
 */
public class SmartTran implements ISmartTran {
	private final Connection m_con;
	private final StmtOwner m_owner = new StmtOwner();

	public SmartTran(Connection con) {
		m_con = con;
	}

	public Stmt getStatement() {
		try {
			return new Stmt(m_con.createStatement(), m_owner);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public PrepStmt prepareStatement(String sql, String traceKey) {
		if (LogFactory.getLog(SmartTran.class).isTraceEnabled())
			LogFactory.getLog(SmartTran.class).trace(traceKey + ": " + sql);
		return prepareStatement(sql);
	}

	public PrepStmt prepareStatement(String sql) {
		try {
			return new PrepStmt(m_con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
					sql, m_owner);
		} catch (SQLException e) {
			throw new EDBException(e, sql);
		}
	}

	public void closeStatement(PrepStmt ps) {
		m_owner.remove(ps);
		ps.closeStatement();
	}

	/** Closes the open statements and commits. */
	public void commit() {
		m_owner.closeAll();
		try {
			m_con.commit();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	/** Closes the open statements and rolls back. */
	public void rollback() {
		try {
			m_owner.closeAll();
		} finally {
			try {
				m_con.rollback();
			} catch (SQLException e) {
				throw new EDBException(e);
			}
		}
	}

	public <T extends BusinessLogic> T instantiateBL(Class<T> cls) {
		try {
			java.lang.reflect.Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			T res = c.newInstance();
			res.setTran(this);
			return res;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate " + cls.getName(), e);
		}
	}

	public void update(Class table, IName[] set, Object[] vals, IName[] whereCols, Object[] whereVals) {
		BusinessLogic.update(this, table, set, vals, whereCols, whereVals);
	}

	public void delete(Class table, IName[] whereCols, Object[] whereVals) {
		BusinessLogic.delete(this, table, whereCols, whereVals);
	}
}
