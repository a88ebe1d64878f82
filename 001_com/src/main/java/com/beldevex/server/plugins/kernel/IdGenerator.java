package com.beldevex.server.plugins.kernel;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.server.plugins.kernel.tables.NextId;
import com.beldevex.server.srvapi.IBlobIdGenerator;
import com.beldevex.server.srvapi.IMiscIdGenerator;
import com.beldevex.server.srvapi.IPooledConnection;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out strictly increasing ids from a NextId table. Ids are reserved in blocks of
 * blockSize in a transaction of their own (so a rolled-back caller cannot release ids others
 * used) and then given out from memory.
 */
public class IdGenerator implements IBlobIdGenerator, IMiscIdGenerator {
	private final int m_blockSize;
	private final NextId m_table;
	/** Next id to hand out, and the first id past the reserved block. */
	private long m_next;
	private long m_limit;

	public IdGenerator(int blockSize, NextId table) {
		m_blockSize = blockSize;
		m_table = table;
	}

	public NextId getTable() {
		return m_table;
	}

	public synchronized long getKey() {
		if (m_next >= m_limit) {
			m_next = reserve(m_blockSize);
			m_limit = m_next + m_blockSize;
		}
		return m_next++;
	}

	/**
	 * Drops the ids reserved in memory and moves the stored counter one more block ahead, so no
	 * id that an earlier reservation may have handed out is given again.
	 */
	public synchronized void breakGenerator() {
		reserve(m_blockSize);
		m_next = m_limit = 0;
	}

	/** Reserves n ids in the table; returns the first. */
	private long reserve(int n) {
		IPooledConnection pool = ApiStack.queryInterface(IPooledConnection.class);
		try {
			Connection con = null == pool ? ApiStack.getInterface(Connection.class) : pool.getPooledConnection();
			try {
				boolean ac = con.getAutoCommit();
				if (null != pool && ac)
					con.setAutoCommit(false);
				try {
					long res = reserve(con, n);
					if (null != pool)
						con.commit();
					return res;
				} catch (SQLException e) {
					if (null != pool)
						con.rollback();
					throw e;
				} finally {
					if (null != pool && ac)
						con.setAutoCommit(true);
				}
			} finally {
				if (null != pool)
					pool.returnConnection(con);
			}
		} catch (SQLException e) {
			ApiAlgs.rethrowException(e);
			return 0;
		}
	}

	private long reserve(Connection con, int n) throws SQLException {
		String tab = ApiStack.getInterface(ISODbInfo.class).getTableDbName(m_table.getEntityName());
		String col = Dialect.getCurrent().column(NextId.next_id.getName());
		PreparedStatement ps = con.prepareStatement("UPDATE " + tab + " SET " + col + " = " + col + " + ?");
		try {
			ps.setLong(1, n);
			if (0 == ps.executeUpdate()) {
				PreparedStatement ins = con.prepareStatement("INSERT INTO " + tab + " (" + col + ") VALUES (?)");
				try {
					ins.setLong(1, NextId.INITIAL_VALUE + n);
					ins.executeUpdate();
				} finally {
					ins.close();
				}
				return NextId.INITIAL_VALUE;
			}
		} finally {
			ps.close();
		}
		ps = con.prepareStatement("SELECT " + col + " FROM " + tab);
		try {
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1) - n;
		} finally {
			ps.close();
		}
	}
}
