package com.beldevex.db.dml;

import com.beldevex.db.ddl.TableDef.FieldDef;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A prepared statement with unchecked exceptions. Parameters are 1-based, in text order.
 */
public class PrepStmt {
	private final PreparedStatement m_ps;
	private final String m_sql;
	private final StmtOwner m_owner;

	PrepStmt(PreparedStatement ps, String sql, StmtOwner owner) {
		m_ps = ps;
		m_sql = sql;
		m_owner = owner;
		owner.add(this);
	}

	public PreparedStatement getStatement() {
		return m_ps;
	}

	private EDBException wrap(SQLException e) {
		return new EDBException(e, m_sql);
	}

	public ResSet executeQuery() {
		try {
			ResSet rs = new ResSet(m_ps.executeQuery());
			m_owner.add(rs);
			return rs;
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public boolean execute() {
		try {
			return m_ps.execute();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	/** Number of rows changed by the last execute. */
	public int getUpdateCount() {
		try {
			return m_ps.getUpdateCount();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public void addBatch() {
		try {
			m_ps.addBatch();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public int[] executeBatch() {
		try {
			return m_ps.executeBatch();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public void setLong(int idx, long v) {
		try {
			m_ps.setLong(idx, v);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	/**
	 * Binds a value; null is bound as SQL NULL of the parameter's type. Booleans bind as 1/0 and
	 * enums as their ordinal, as the tables keep them in integer columns.
	 */
	public void setObject(int idx, Object v) {
		try {
			if (null == v)
				m_ps.setNull(idx, paramType(idx));
			else if (v instanceof Boolean)
				m_ps.setInt(idx, ((Boolean) v).booleanValue() ? 1 : 0);
			else if (v instanceof Enum)
				m_ps.setInt(idx, ((Enum<?>) v).ordinal());
			else
				m_ps.setObject(idx, v);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	private int paramType(int idx) {
		try {
			return m_ps.getParameterMetaData().getParameterType(idx);
		} catch (SQLException e) {
			return Types.VARCHAR;
		} catch (RuntimeException e) {
			return Types.VARCHAR;
		}
	}

	public void setNull(int idx, int sqlType) {
		try {
			m_ps.setNull(idx, sqlType);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	/** Binds v, or NULL of the field's type when v is null. */
	public void setNullable(int idx, FieldDef fd, Object v) {
		if (null == v)
			setNull(idx, FieldDef.sqlType(fd.getType()));
		else
			setObject(idx, v);
	}

	public void setBinaryStream(int idx, InputStream in, int len) {
		try {
			m_ps.setBinaryStream(idx, in, len);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	void closeStatement() {
		try {
			m_ps.close();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}
}
