package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter expression of a {@link CollectionViewRequest}; any of them may be negated.
 */
public class WhereExpr implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean m_not;

	public boolean isNot() {
		return m_not;
	}

	public void setNot(boolean not) {
		m_not = not;
	}

	/**
	 * An expression on one column.
	 */
	public static class ColumnExpr extends WhereExpr {
		private static final long serialVersionUID = 1L;

		private String m_columnName;

		public String getColumnName() {
			return m_columnName;
		}

		public void setColumnName(String columnName) {
			m_columnName = columnName;
		}
	}

	/**
	 * An expression on one column with a value; the value is kept as a String whatever type the
	 * column has.
	 */
	public static class ColumnExprValued extends ColumnExpr {
		private static final long serialVersionUID = 1L;

		private String m_value;

		public String getValue() {
			return m_value;
		}

		public void setValue(String value) {
			m_value = value;
		}
	}

	/**
	 * The column value is one of the values.
	 */
	public static class ExprIn extends ColumnExpr {
		private static final long serialVersionUID = 1L;

		private Object[] m_vals = new Object[0];

		public ExprIn() {
		}

		public ExprIn(String columnName, Object[] vals) {
			setColumnName(columnName);
			setVals(vals);
		}

		public Object[] getVals() {
			return m_vals;
		}

		public void setVals(Object[] vals) {
			m_vals = null == vals ? new Object[0] : vals;
		}
	}

	/**
	 * The column value lies between from and to, both included; a null bound is open.
	 */
	public static class ExprBetween extends ColumnExpr {
		private static final long serialVersionUID = 1L;

		private Object m_from;
		private Object m_to;

		public ExprBetween() {
		}

		public ExprBetween(String columnName, Object from, Object to) {
			setColumnName(columnName);
			m_from = from;
			m_to = to;
		}

		public Object getFrom() {
			return m_from;
		}

		public void setFrom(Object from) {
			m_from = from;
		}

		public Object getTo() {
			return m_to;
		}

		public void setTo(Object to) {
			m_to = to;
		}
	}

	/**
	 * The column value equals the value.
	 */
	public static class ExprEquals extends ColumnExprValued {
		private static final long serialVersionUID = 1L;

		public ExprEquals() {
		}

		public ExprEquals(String columnName, Object value) {
			setColumnName(columnName);
			setValue(null == value ? null : value.toString());
		}
	}

	/**
	 * The column has a value.
	 */
	public static class ExprNotNull extends ColumnExpr {
		private static final long serialVersionUID = 1L;

		public ExprNotNull() {
		}
	}

	/**
	 * The column text contains the value.
	 */
	public static class ExprContains extends ColumnExprValued {
		private static final long serialVersionUID = 1L;

		public ExprContains() {
		}
	}

	/**
	 * The column text contains the value as a word.
	 */
	public static class ExprContainsWord extends ColumnExprValued {
		private static final long serialVersionUID = 1L;

		public ExprContainsWord() {
		}
	}

	/**
	 * Any of the column expressions holds.
	 */
	public static class ExprColumnOr extends WhereExpr {
		private static final long serialVersionUID = 1L;

		private List<ColumnExpr> m_colExprs = new ArrayList<ColumnExpr>();

		public List<ColumnExpr> getColExprs() {
			return m_colExprs;
		}

		public void setColExprs(List<ColumnExpr> colExprs) {
			m_colExprs = null == colExprs ? new ArrayList<ColumnExpr>() : colExprs;
		}
	}

	/**
	 * A full-text (Lucene) query over the text fields.
	 */
	public static class TextFieldsQuery extends WhereExpr {
		private static final long serialVersionUID = 1L;

		private String m_query;

		public String getQuery() {
			return m_query;
		}

		public void setQuery(String query) {
			m_query = query;
		}
	}
}
