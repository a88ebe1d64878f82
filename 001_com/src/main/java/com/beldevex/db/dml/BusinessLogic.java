package com.beldevex.db.dml;

import com.beldevex.db.ddl.Dialect;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Single-table access to the table of getTable() through the current transaction.
 *
 * Where values: a Collection renders IN, an ISmartTran.Between renders BETWEEN, null renders IS
 * NULL, anything else <code>= ?</code>. Result labels are the field names.
 */
public abstract class BusinessLogic {
	private ISmartTran m_tran;

	public BusinessLogic() {
	}

	/** TableDef class of the table. */
	public abstract Class getTable();

	public void setTran(ISmartTran tran) {
		m_tran = tran;
	}

	public ISrvSmartTran getSt() {
		if (m_tran instanceof ISrvSmartTran)
			return (ISrvSmartTran) m_tran;
		return ApiStack.getInterface(ISrvSmartTran.class);
	}

	private ISmartTran tran() {
		return null != m_tran ? m_tran : getSt();
	}

	static String dbName(Class table) {
		return ApiStack.getInterface(ISODbInfo.class).getTableDbName(table.getName());
	}

	private static void appendWhere(StringBuilder sb, IName[] whereCols, Object[] whereVals, List<Object> params) {
		if (null == whereCols || 0 == whereCols.length)
			return;
		Dialect d = Dialect.getCurrent();
		sb.append(" WHERE ");
		for (int i = 0; i < whereCols.length; i++) {
			if (i > 0)
				sb.append(" AND ");
			String c = d.column(whereCols[i].getName());
			Object v = whereVals[i];
			if (null == v)
				sb.append(c).append(" IS NULL");
			else if (v instanceof ISmartTran.Between) {
				sb.append(c).append(" BETWEEN ? AND ?");
				params.add(((ISmartTran.Between) v).getFrom());
				params.add(((ISmartTran.Between) v).getTo());
			} else if (v instanceof Collection) {
				Collection<?> vals = (Collection<?>) v;
				if (vals.isEmpty()) {
					sb.append("1 = 0");
					continue;
				}
				sb.append(c).append(" IN (");
				boolean first = true;
				for (Object o : vals) {
					sb.append(first ? "?" : ", ?");
					first = false;
					params.add(o);
				}
				sb.append(")");
			} else {
				sb.append(c).append(" = ?");
				params.add(v);
			}
		}
	}

	private static void bind(PrepStmt ps, List<Object> params) {
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
	}

	protected ResSet select(IName[] cols, IName[] whereCols, Object[] whereVals) {
		return select(cols, whereCols, whereVals, null);
	}

	protected ResSet select(IName[] cols, IName[] whereCols, Object[] whereVals, IName[] orderBy) {
		Dialect d = Dialect.getCurrent();
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(d.column(cols[i].getName())).append(" AS ").append(d.label(cols[i].getName()));
		}
		sb.append(" FROM ").append(dbName(getTable()));
		List<Object> params = new ArrayList<Object>();
		appendWhere(sb, whereCols, whereVals, params);
		if (null != orderBy && orderBy.length > 0) {
			sb.append(" ORDER BY ");
			for (int i = 0; i < orderBy.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(d.column(orderBy[i].getName()));
				if (orderBy[i] instanceof ISmartTran.DescName)
					sb.append(" DESC");
			}
		}
		PrepStmt ps = tran().prepareStatement(sb.toString(), getClass().getName());
		bind(ps, params);
		return ps.executeQuery();
	}

	protected void insert(IName[] cols, Object[] vals) {
		Dialect d = Dialect.getCurrent();
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(dbName(getTable())).append(" (");
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				sb.append(", ");
				q.append(", ");
			}
			sb.append(d.column(cols[i].getName()));
			q.append('?');
		}
		sb.append(") VALUES (").append(q).append(")");
		PrepStmt ps = tran().prepareStatement(sb.toString(), getClass().getName());
		for (int i = 0; i < vals.length; i++)
			ps.setObject(i + 1, vals[i]);
		ps.execute();
	}

	protected void insert(Map<IName, Object> vals) {
		insert(vals.keySet().toArray(new IName[vals.size()]), vals.values().toArray());
	}

	protected void update(IName[] set, Object[] vals, IName[] whereCols, Object[] whereVals) {
		update(tran(), getTable(), set, vals, whereCols, whereVals);
	}

	protected void delete(IName[] whereCols, Object[] whereVals) {
		delete(tran(), getTable(), whereCols, whereVals);
	}

	/** Deletes the rows matching all entries; an empty map deletes every row. */
	protected void delete(Map<IName, Object> where) {
		delete(where.keySet().toArray(new IName[where.size()]), where.values().toArray());
	}

	/** UPDATE of one table; null values render <code>SET c = NULL</code>. */
	static void update(ISmartTran tran, Class table, IName[] set, Object[] vals, IName[] whereCols, Object[] whereVals) {
		Dialect d = Dialect.getCurrent();
		StringBuilder sb = new StringBuilder("UPDATE ").append(dbName(table)).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < set.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(d.column(set[i].getName()));
			if (null == vals[i])
				sb.append(" = NULL");
			else {
				sb.append(" = ?");
				params.add(vals[i]);
			}
		}
		appendWhere(sb, whereCols, whereVals, params);
		PrepStmt ps = tran.prepareStatement(sb.toString(), table.getName());
		bind(ps, params);
		ps.execute();
	}

	static void delete(ISmartTran tran, Class table, IName[] whereCols, Object[] whereVals) {
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(dbName(table));
		List<Object> params = new ArrayList<Object>();
		appendWhere(sb, whereCols, whereVals, params);
		PrepStmt ps = tran.prepareStatement(sb.toString(), table.getName());
		bind(ps, params);
		ps.execute();
	}
}
