package com.beldevex.dbo.datasets;

import com.beldevex.db.dml.BasicResSet;
import com.beldevex.server.soap.CollectionViewRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows kept in memory; a new set has no rows. createIndex gives the order index of a request.
 */
public class SortResSet extends BasicResSet {
	private final List<String> m_columns;
	private final List<List<Object>> m_rows = new ArrayList<List<Object>>();
	private int m_current = -1;

	public SortResSet(List<String> columns) {
		m_columns = Collections.unmodifiableList(new ArrayList<String>(columns));
	}

	/**
	 * Order index of the columns: for each orderBy entry k+1 for column k ascending (a String),
	 * -(k+1) for column k descending (a CollectionViewRequest.DescField).
	 */
	public static List<Integer> createIndex(List<String> colNames, List<Object> orderBy) {
		List<Integer> res = new ArrayList<Integer>();
		for (Object o : orderBy) {
			boolean desc = o instanceof CollectionViewRequest.DescField;
			String name = desc ? ((CollectionViewRequest.DescField) o).getField() : (String) o;
			int idx = colNames.indexOf(name);
			if (idx < 0)
				throw new EDSException.ECVRColumnException.EColumnNotFound(name);
			res.add(desc ? -(idx + 1) : idx + 1);
		}
		return res;
	}

	public boolean next() {
		if (m_current < m_rows.size())
			m_current++;
		return m_current < m_rows.size();
	}

	public boolean first() {
		m_current = -1;
		return !m_rows.isEmpty();
	}

	public Object getObject(int col) throws IndexOutOfBoundsException {
		if (m_current < 0 || m_current >= m_rows.size())
			throw new IndexOutOfBoundsException("No current row");
		return m_rows.get(m_current).get(col - 1);
	}

	public List<String> getColumns() {
		return m_columns;
	}
}
