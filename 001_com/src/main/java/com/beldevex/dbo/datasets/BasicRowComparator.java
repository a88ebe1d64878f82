package com.beldevex.dbo.datasets;

import java.util.Comparator;
import java.util.List;

/**
 * Compares rows column by column along an order index (see SortResSet.createIndex): entry k+1
 * orders by column k ascending, -(k+1) descending. Nulls come first.
 */
public abstract class BasicRowComparator<T> implements Comparator<T> {
	private final List<Integer> m_index;
	protected T m_leftItems;
	protected T m_rightItems;

	public BasicRowComparator(List<Integer> indexColumns) {
		m_index = indexColumns;
	}

	/** Value of column idx (0-based) of the left row. */
	public abstract Object getLeftItem(int idx);

	public abstract Object getRightItem(int idx);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(T left, T right) {
		m_leftItems = left;
		m_rightItems = right;
		for (Integer i : m_index) {
			int col = Math.abs(i) - 1;
			Object l = getLeftItem(col);
			Object r = getRightItem(col);
			int res;
			if (null == l)
				res = null == r ? 0 : -1;
			else if (null == r)
				res = 1;
			else if (l instanceof Number && r instanceof Number && l.getClass() != r.getClass())
				res = Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
			else if (l instanceof Comparable)
				res = ((Comparable) l).compareTo(r);
			else
				res = l.toString().compareTo(r.toString());
			if (0 != res)
				return i < 0 ? -res : res;
		}
		return 0;
	}
}
