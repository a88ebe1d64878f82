package com.beldevex.dbo.datasets;

import com.beldevex.db.dml.BasicResSet;
import com.beldevex.db.dml.IResSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns added, in that order, of a base result set.
 */
public class TruncResSet extends BasicResSet {
	private final IResSet m_base;
	private final List<String> m_columns = new ArrayList<String>();
	/** 1-based base column of each column. */
	private final List<Integer> m_baseIdx = new ArrayList<Integer>();

	public TruncResSet(IResSet base) {
		m_base = base;
	}

	public TruncResSet addColumn(String column) {
		int idx = m_base.getColumns().indexOf(column);
		if (idx < 0)
			throw new EDSException.ECVRColumnException.EColumnNotFound(column);
		m_columns.add(column);
		m_baseIdx.add(idx + 1);
		return this;
	}

	public boolean next() {
		return m_base.next();
	}

	public boolean first() {
		return m_base.first();
	}

	public Object getObject(int col) throws IndexOutOfBoundsException {
		if (col < 1 || col > m_baseIdx.size())
			throw new IndexOutOfBoundsException("Column " + col);
		return m_base.getObject(m_baseIdx.get(col - 1));
	}

	public List<String> getColumns() {
		return m_columns;
	}

	@Override
	public boolean isRowBeg() {
		return m_base.isRowBeg();
	}
}
