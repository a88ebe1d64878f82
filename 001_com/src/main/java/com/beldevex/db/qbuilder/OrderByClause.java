package com.beldevex.db.qbuilder;

import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.List;

/**
 * ORDER BY items separated by commas.
 */
public class OrderByClause {
	/** Descending order on a column. */
	public static class DescColumn extends Expr.Column {
		public DescColumn(String prefix, String col) {
			super(prefix, col);
		}

		public DescColumn(String prefix, IName col) {
			super(prefix, col);
		}

		@Override
		public String toString() {
			return super.toString() + " DESC";
		}
	}

	private final List<Expr.Column> m_items = new ArrayList<Expr.Column>();

	public OrderByClause add(Expr.Column col) {
		m_items.add(col);
		return this;
	}

	public OrderByClause addCol(String prefix, String col) {
		return add(new Expr.Column(prefix, col));
	}

	public boolean isEmpty() {
		return m_items.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Expr.Column c : m_items) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(c.toString());
		}
		return sb.toString();
	}
}
