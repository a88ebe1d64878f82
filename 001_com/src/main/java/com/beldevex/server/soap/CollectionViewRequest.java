package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.beldevex.utils.IName;

/**
 * Asks a collection view (a filetype or a collection-data class named by target) for rows: the
 * columns, filters, ordering, field functions and arguments.
 */
public class CollectionViewRequest extends LongListRequest {
	private static final long serialVersionUID = 1L;

	/**
	 * An order-by element that sorts its field descending.
	 */
	public static class DescField implements Serializable {
		private static final long serialVersionUID = 1L;

		private String m_field;

		public DescField() {
		}

		public DescField(String field) {
			m_field = field;
		}

		public String getField() {
			return m_field;
		}

		public void setField(String field) {
			m_field = field;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof DescField && (null == m_field ? null == ((DescField) o).m_field : m_field.equals(((DescField) o).m_field));
		}

		@Override
		public int hashCode() {
			return null == m_field ? 0 : m_field.hashCode();
		}

		@Override
		public String toString() {
			return m_field + " desc";
		}
	}

	/**
	 * Thrown when the target needs a parent id and the request has none.
	 */
	public static class EParentIdMustHaveValue extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EParentIdMustHaveValue() {
			super("ParentId must have value");
		}
	}

	private String m_target;
	private Long m_parentId;
	private Long m_parentOf;
	private List<String> m_columns = new ArrayList<String>();
	private Map<String, Object> m_where = new HashMap<String, Object>();
	private List<WhereExpr> m_whereExprs = new ArrayList<WhereExpr>();
	private List<Object> m_orderBy = new ArrayList<Object>();
	private List<FieldFunctionRequest> m_functions = new ArrayList<FieldFunctionRequest>();
	private List<Object> m_args = new ArrayList<Object>();
	private Map<String, Object> m_namedParams = new HashMap<String, Object>();
	private boolean m_dbValue;

	public CollectionViewRequest() {
	}

	public CollectionViewRequest(String target, Long parentId) {
		m_target = target;
		m_parentId = parentId;
	}

	public CollectionViewRequest(Class<?> target, Long parentId) {
		this(target.getName(), parentId);
	}

	public String getTarget() {
		return m_target;
	}

	public void setTarget(String target) {
		m_target = target;
	}

	public void setTargetClass(Class<?> target) {
		m_target = target.getName();
	}

	public Long getParentId() {
		return m_parentId;
	}

	public void setParentId(Long parentId) {
		m_parentId = parentId;
	}

	public Long getParentOf() {
		return m_parentOf;
	}

	public void setParentOf(Long parentOf) {
		m_parentOf = parentOf;
	}

	public List<String> getColumns() {
		return m_columns;
	}

	public void setColumns(List<String> columns) {
		m_columns = null == columns ? new ArrayList<String>() : columns;
	}

	public void addColumn(String column) {
		m_columns.add(column);
	}

	public void addColumn(IName column) {
		m_columns.add(column.getName());
	}

	public Map<String, Object> getWhere() {
		return m_where;
	}

	public void setWhere(Map<String, Object> where) {
		m_where = null == where ? new HashMap<String, Object>() : where;
	}

	public void addWhere(IName column, Object value) {
		m_where.put(column.getName(), value);
	}

	public List<WhereExpr> getWhereExprs() {
		return m_whereExprs;
	}

	public void setWhereExprs(List<WhereExpr> whereExprs) {
		m_whereExprs = null == whereExprs ? new ArrayList<WhereExpr>() : whereExprs;
	}

	/**
	 * Order-by elements: column names (String) or {@link DescField}.
	 */
	public List<Object> getOrderBy() {
		return m_orderBy;
	}

	public void setOrderBy(List<Object> orderBy) {
		m_orderBy = null == orderBy ? new ArrayList<Object>() : orderBy;
	}

	public void addOrderBy(IName column) {
		m_orderBy.add(column.getName());
	}

	public List<FieldFunctionRequest> getFunctions() {
		return m_functions;
	}

	public void setFunctions(List<FieldFunctionRequest> functions) {
		m_functions = null == functions ? new ArrayList<FieldFunctionRequest>() : functions;
	}

	public List<Object> getArgs() {
		return m_args;
	}

	public void setArgs(List<Object> args) {
		m_args = null == args ? new ArrayList<Object>() : args;
	}

	/**
	 * True when the rows must carry raw database values.
	 */
	public boolean isDbValue() {
		return m_dbValue;
	}

	public void setDbValue(boolean dbValue) {
		m_dbValue = dbValue;
	}

	public Map<String, Object> getNamedParams() {
		return m_namedParams;
	}

	public void setNamedParams(Map<String, Object> namedParams) {
		m_namedParams = null == namedParams ? new HashMap<String, Object>() : namedParams;
	}

	public void addParam(String name, Object value) {
		m_namedParams.put(name, value);
	}

	public <T> T getNamedParam(String name, Class<T> cls, Object def) {
		return getNamedParam(m_namedParams, name, cls, def);
	}

	/**
	 * Returns argument idx converted to cls; when there is no such argument, the named parameter of
	 * that name; else def ({@link #MustHaveValueMarker} makes it an error).
	 */
	public <T> T getArg(int idx, String name, Class<T> cls, Object def) {
		if(idx >= 0 && idx < m_args.size())
			return getArg(m_args, idx, name, cls, def);
		return getNamedParam(name, cls, def);
	}

	/**
	 * Returns element idx of args converted to cls; def when args has no such element or it is null.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> T getArg(List args, int idx, String name, Class<T> cls, Object def) {
		Object v = null != args && idx >= 0 && idx < args.size() ? args.get(idx) : null;
		return convertParam(name, v, cls, def);
	}

	@Override
	public String toString() {
		return "collectionView: " + m_target + " parentId=" + m_parentId + " columns=" + m_columns + " where="
				+ m_where + " args=" + m_args + " " + super.toString();
	}
}
