package com.beldevex.db.ddl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the objects of a result set in which each object spans consecutive rows with the
 * same key column: the factory creates the object from its first row, then every row of the
 * group (the first one included) is added to it.
 */
public class ResultSetWalker<T> implements Iterator<T> {

	public interface IObjectFactory<T> {
		T createObject(ResultSet rs);

		void addRow(T obj, ResultSet rs);
	}

	private final IObjectFactory<T> m_factory;
	private final ResultSet m_rs;
	private final int m_keyColumn;
	/** The result set stands on the first row of the next group. */
	private boolean m_onRow;

	public ResultSetWalker(IObjectFactory<T> factory, ResultSet rs, int keyColumn) throws SQLException {
		m_factory = factory;
		m_rs = rs;
		m_keyColumn = keyColumn;
		m_onRow = rs.next();
	}

	public boolean hasNext() {
		return m_onRow;
	}

	public T next() {
		if (!m_onRow)
			throw new NoSuchElementException();
		try {
			long key = m_rs.getLong(m_keyColumn);
			T res = m_factory.createObject(m_rs);
			do {
				m_factory.addRow(res, m_rs);
				m_onRow = m_rs.next();
			} while (m_onRow && m_rs.getLong(m_keyColumn) == key);
			return res;
		} catch (SQLException e) {
			throw new TableDef.EDBObjectException(e.getMessage(), e);
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
