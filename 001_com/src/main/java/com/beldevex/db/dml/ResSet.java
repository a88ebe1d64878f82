package com.beldevex.db.dml;

import com.beldevex.utils.IName;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JDBC result set with unchecked exceptions. Closed by the container or transaction that
 * made its statement.
 */
public class ResSet extends BasicResSet implements IResSet {
	private final ResultSet m_rs;
	private List<String> m_columns;

	public ResSet(ResultSet rs) {
		m_rs = rs;
	}

	public ResultSet getResultSet() {
		return m_rs;
	}

	public boolean next() {
		try {
			return m_rs.next();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	/**
	 * Rewinds a scrollable result set; a forward-only one can be rewound only before its first
	 * row.
	 */
	public boolean first() {
		try {
			if (ResultSet.TYPE_FORWARD_ONLY != m_rs.getType()) {
				m_rs.beforeFirst();
				return true;
			}
			return m_rs.isBeforeFirst();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public Object getObject(int col) throws IndexOutOfBoundsException {
		try {
			if (col < 1 || col > getColumns().size())
				throw new IndexOutOfBoundsException("Column " + col);
			return m_rs.getObject(col);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	/** Value by column label. */
	public Object getObject(IName col) {
		try {
			return m_rs.getObject(m_rs.findColumn(col.getName()));
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public long getLong(int col) {
		try {
			return m_rs.getLong(col);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public int getInt(int col) {
		try {
			return m_rs.getInt(col);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public String getString(int col) {
		try {
			return m_rs.getString(col);
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	public boolean wasNull() {
		try {
			return m_rs.wasNull();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}

	/** Column labels from the metadata. */
	public List<String> getColumns() {
		if (null == m_columns) {
			try {
				ResultSetMetaData md = m_rs.getMetaData();
				List<String> res = new ArrayList<String>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					res.add(md.getColumnLabel(i));
				m_columns = Collections.unmodifiableList(res);
			} catch (SQLException e) {
				throw new EDBException(e);
			}
		}
		return m_columns;
	}

	void close() {
		try {
			m_rs.close();
		} catch (SQLException e) {
			throw new EDBException(e);
		}
	}
}
