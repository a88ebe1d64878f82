package com.beldevex.db.qbuilder;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Expression of a where clause; toString renders it. Placeholders come out in text order.
 */
public abstract class Expr {

	public enum EqKind {
		EQ("=");

		private final String m_op;

		EqKind(String op) {
			m_op = op;
		}

		public String getOp() {
			return m_op;
		}
	}

	/** <code>P.C</code> */
	public static class Column extends Expr {
		private final String m_prefix;
		private final String m_col;

		public Column(String prefix, String col) {
			m_prefix = prefix;
			m_col = col;
		}

		public Column(String prefix, IName col) {
			this(prefix, col.getName());
		}

		public String getPrefix() {
			return m_prefix;
		}

		public String getColumn() {
			return m_col;
		}

		@Override
		public String toString() {
			return QStatement.colRef(m_prefix, m_col);
		}
	}

	/** A whole number written into the SQL. */
	public static class IntegralConstant extends Expr {
		private final long m_value;

		public IntegralConstant(long value) {
			m_value = value;
		}

		@Override
		public String toString() {
			return Long.toString(m_value);
		}
	}

	/** A number (or flag or enum ordinal) written into the SQL; other values go as parameters. */
	static class Literal extends Expr {
		private final Object m_value;

		Literal(Object value) {
			if (!(value instanceof Number || value instanceof Boolean || value instanceof Enum))
				throw new IllegalArgumentException("Not a numeric literal: " + value);
			m_value = value;
		}

		@Override
		public String toString() {
			return Dialect.getCurrent().literal(m_value);
		}
	}

	/** A <code>?</code> placeholder. */
	static class Param extends Expr {
		@Override
		public String toString() {
			return "?";
		}
	}

	/** Comparison of two expressions. */
	public static class Compare extends Expr {
		private final Expr m_left;
		private final String m_op;
		private final Expr m_right;

		/** <code>P.C op literal</code>; a null literal gives a placeholder. */
		public Compare(String prefix, String col, String op, Object literal) {
			this(new Column(prefix, col), op, null == literal ? new Param() : new Literal(literal));
		}

		/** <code>P.C op P2.C2</code>; a null column gives a placeholder. */
		public Compare(String prefix, String col, String op, String prefix2, String col2) {
			this(new Column(prefix, col), op, null == col2 ? new Param() : new Column(prefix2, col2));
		}

		public Compare(Expr left, EqKind kind, Expr right) {
			this(left, kind.getOp(), right);
		}

		public Compare(Expr left, String op, Expr right) {
			m_left = left;
			m_op = op;
			m_right = right;
		}

		@Override
		public String toString() {
			return m_left + " " + m_op + " " + m_right;
		}
	}

	/**
	 * <code>P.C IN (...)</code> with n placeholders, or with the numbers of a collection.
	 * An empty list gives a term that is always false, as <code>IN ()</code> is invalid.
	 */
	public static class In extends Expr {
		private final Column m_col;
		private final List<Expr> m_items = new ArrayList<Expr>();

		public In(String prefix, String col, int n) {
			this(prefix, col, n, true);
		}

		public In(String prefix, String col, int n, boolean b) {
			m_col = new Column(prefix, col);
			for (int i = 0; i < n; i++)
				m_items.add(new Param());
		}

		public In(String prefix, String col, Collection<?> values, boolean b) {
			m_col = new Column(prefix, col);
			for (Object v : values)
				m_items.add(new Literal(v));
		}

		@Override
		public String toString() {
			if (m_items.isEmpty())
				return "1 = 0";
			StringBuilder sb = new StringBuilder(m_col.toString()).append(" IN (");
			for (int i = 0; i < m_items.size(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(m_items.get(i));
			}
			return sb.append(")").toString();
		}
	}

	/** <code>P.C IS NULL</code> or <code>IS NOT NULL</code>. */
	public static class IsNull extends Expr {
		private final Column m_col;
		private final boolean m_isNull;

		public IsNull(String prefix, String col, boolean isNull) {
			m_col = new Column(prefix, col);
			m_isNull = isNull;
		}

		@Override
		public String toString() {
			return m_col + (m_isNull ? " IS NULL" : " IS NOT NULL");
		}
	}

	/** <code>P.C LIKE ?</code>; callers put the wildcards into the bound value. */
	public static class Like extends Expr {
		private final Column m_col;

		public Like(String prefix, String col, boolean b) {
			m_col = new Column(prefix, col);
		}

		@Override
		public String toString() {
			return m_col + " LIKE ?";
		}
	}

	/** <code>P.C BETWEEN ? AND ?</code> */
	public static class Between extends Expr {
		private final Column m_col;

		public Between(String prefix, String col) {
			m_col = new Column(prefix, col);
		}

		@Override
		public String toString() {
			return m_col + " BETWEEN ? AND ?";
		}
	}

	/** Terms in parentheses, joined by the connector given with each (none for the first). */
	public static class Brackets extends Expr {
		private final List<String> m_ops = new ArrayList<String>();
		private final List<Expr> m_terms = new ArrayList<Expr>();

		public Brackets and(Expr e) {
			m_ops.add("AND");
			m_terms.add(e);
			return this;
		}

		public Brackets or(Expr e) {
			m_ops.add("OR");
			m_terms.add(e);
			return this;
		}

		@Override
		public String toString() {
			if (m_terms.isEmpty())
				return "1 = 1";
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < m_terms.size(); i++) {
				if (i > 0)
					sb.append(' ').append(m_ops.get(i)).append(' ');
				sb.append(m_terms.get(i));
			}
			return sb.append(")").toString();
		}
	}
}
