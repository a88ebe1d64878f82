package com.beldevex.mds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.beldevex.utils.IName;

/**
 * A mutable in-memory dataset with named columns.
 */
public class MDS implements Iterable<IMDSRow> {

	private final List<String> m_names = new ArrayList<String>();
	private final Map<String, Integer> m_index = new HashMap<String, Integer>();
	private final List<Row> m_rows = new ArrayList<Row>();

	private static class Row implements IMDSRow {
		final List<Object> m_cells = new ArrayList<Object>();
	}

	public MDS() {
	}

	/**
	 * Adds columns; existing rows get nulls in them.
	 */
	public void appendNames(List<String> names) {
		for(String n : names) {
			if(m_index.containsKey(n))
				throw new IllegalArgumentException("Column " + n + " already in dataset");
			m_index.put(n, m_names.size());
			m_names.add(n);
			for(Row r : m_rows)
				r.m_cells.add(null);
		}
	}

	public List<String> getNames() {
		return Collections.unmodifiableList(m_names);
	}

	public IMDSRow appendNullRow() {
		Row r = new Row();
		for(int i = 0; i < m_names.size(); i++)
			r.m_cells.add(null);
		m_rows.add(r);
		return r;
	}

	private int column(IName col) {
		Integer i = m_index.get(col.getName());
		if(null == i)
			throw new IllegalArgumentException("No column " + col.getName() + " in dataset");
		return i;
	}

	public Object getCell(IMDSRow row, IName col) {
		return ((Row) row).m_cells.get(column(col));
	}

	public void setCell(IMDSRow row, IName col, Object value) {
		((Row) row).m_cells.set(column(col), value);
	}

	@Override
	public Iterator<IMDSRow> iterator() {
		final Iterator<Row> it = m_rows.iterator();
		return new Iterator<IMDSRow>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public IMDSRow next() {
				return it.next();
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}
}
