package com.beldevex.server.plugins.kernel.outline;

import com.beldevex.dbo.datasets.EDSException;
import com.beldevex.eval.OlEval;
import com.beldevex.server.soap.WhereExpr;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds an in-memory row filter (OlEval) from the where part of a CollectionViewRequest. Rows are
 * flat value lists; a column is found by its index in the row. Values are compared as numbers when
 * both sides are numbers (or the request value is text of a number), otherwise as text.
 */
public class OlEvalCVRConvertor {

	private final Map<String, Integer> m_colIndex;
	private final OlEval m_eval = new OlEval();

	public OlEvalCVRConvertor(Map<String, Integer> colIndex) {
		m_colIndex = colIndex;
	}

	public OlEvalCVRConvertor(List<String> colNames) {
		m_colIndex = new HashMap<String, Integer>();
		for (int i = 0; i < colNames.size(); i++)
			m_colIndex.put(colNames.get(i), i);
	}

	public OlEval getOlEval() {
		return m_eval;
	}

	int colIndex(String col) {
		Integer idx = m_colIndex.get(col);
		if (null == idx)
			throw new EDSException.ECVRColumnException.EColumnNotFound(col);
		return idx;
	}

	/**
	 * Rows whose column equals the value (null matches null).
	 */
	public void addEquals(String col, final Object value) {
		final int idx = colIndex(col);
		m_eval.addEvaluator(new OlEval.IEvaluator() {
			@Override
			public boolean eval(List<Object> row, int offset) {
				return same(row.get(offset + idx), value);
			}
		});
	}

	public void addWhereExpr(WhereExpr expr) {
		final OlEval.IEvaluator e = toEvaluator(expr);
		if (null != e)
			m_eval.addEvaluator(e);
	}

	/**
	 * The evaluator of the expression, null for expressions that do not filter rows in memory (a
	 * text query).
	 */
	OlEval.IEvaluator toEvaluator(final WhereExpr expr) {
		final OlEval.IEvaluator e;
		if (expr instanceof WhereExpr.ExprColumnOr) {
			final List<WhereExpr.ColumnExpr> exprs = ((WhereExpr.ExprColumnOr) expr).getColExprs();
			e = new OlEval.IEvaluator() {
				@Override
				public boolean eval(List<Object> row, int offset) {
					for (WhereExpr.ColumnExpr ce : exprs) {
						OlEval.IEvaluator sub = toEvaluator(ce);
						if (null == sub || sub.eval(row, offset))
							return true;
					}
					return exprs.isEmpty();
				}
			};
		} else if (expr instanceof WhereExpr.ColumnExpr) {
			final int idx = colIndex(((WhereExpr.ColumnExpr) expr).getColumnName());
			e = new OlEval.IEvaluator() {
				@Override
				public boolean eval(List<Object> row, int offset) {
					return matches(expr, row.get(offset + idx));
				}
			};
		} else
			return null;
		if (!expr.isNot())
			return e;
		return new OlEval.IEvaluator() {
			@Override
			public boolean eval(List<Object> row, int offset) {
				return !e.eval(row, offset);
			}
		};
	}

	static boolean matches(WhereExpr expr, Object cell) {
		if (expr instanceof WhereExpr.ExprEquals)
			return same(cell, ((WhereExpr.ExprEquals) expr).getValue());
		if (expr instanceof WhereExpr.ExprIn) {
			Object[] vals = ((WhereExpr.ExprIn) expr).getVals();
			if (null != vals)
				for (Object v : vals)
					if (same(cell, v))
						return true;
			return false;
		}
		if (expr instanceof WhereExpr.ExprBetween) {
			WhereExpr.ExprBetween b = (WhereExpr.ExprBetween) expr;
			if (null == cell)
				return false;
			return (null == b.getFrom() || compare(cell, b.getFrom()) >= 0)
					&& (null == b.getTo() || compare(cell, b.getTo()) <= 0);
		}
		if (expr instanceof WhereExpr.ExprNotNull)
			return null != cell;
		if (expr instanceof WhereExpr.ExprContainsWord) {
			String v = ((WhereExpr.ColumnExprValued) expr).getValue();
			if (null == cell || null == v)
				return null == v;
			String word = v.toLowerCase(Locale.ENGLISH);
			for (String w : cell.toString().toLowerCase(Locale.ENGLISH).split("\\W+"))
				if (w.equals(word))
					return true;
			return false;
		}
		if (expr instanceof WhereExpr.ExprContains) {
			String v = ((WhereExpr.ColumnExprValued) expr).getValue();
			if (null == cell || null == v)
				return null == v;
			return cell.toString().toLowerCase(Locale.ENGLISH).contains(v.toLowerCase(Locale.ENGLISH));
		}
		return true;
	}

	static Double asNumber(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1.0 : 0.0;
		if (o instanceof String)
			try {
				return Double.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		return null;
	}

	static boolean same(Object cell, Object value) {
		if (null == cell || null == value)
			return cell == value;
		if (cell.equals(value))
			return true;
		if (cell instanceof Number || value instanceof Number) {
			Double a = asNumber(cell);
			Double b = asNumber(value);
			return null != a && null != b && a.doubleValue() == b.doubleValue();
		}
		return cell.toString().equals(value.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object cell, Object value) {
		Double a = asNumber(cell);
		Double b = asNumber(value);
		if (null != a && null != b && (cell instanceof Number || value instanceof Number))
			return a.compareTo(b);
		if (cell instanceof Comparable && cell.getClass().isInstance(value))
			return ((Comparable) cell).compareTo(value);
		return cell.toString().compareTo(value.toString());
	}
}
