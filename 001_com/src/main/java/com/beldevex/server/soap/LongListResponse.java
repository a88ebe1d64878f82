package com.beldevex.server.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.beldevex.db.dml.ResSet;
import com.beldevex.utils.IName;

/**
 * A table of rows: column names and the values, flat, row after row.
 */
public class LongListResponse extends BasicResponse {
	private static final long serialVersionUID = 1L;

	/** Source status: the data are complete. */
	public static final int SOURCE_READY = 0;
	/** Source status: the source is still being built; ask again later. */
	public static final int SOURCE_NOT_READY = 1;

	private List<String> m_colNames = new ArrayList<String>();
	private List<Object> m_values = new ArrayList<Object>();
	private int m_sourceStatus = SOURCE_READY;
	private int m_limit;
	private int m_startFrom;
	private transient int m_offeredRows;

	public LongListResponse() {
	}

	/**
	 * A response to the request: takes over its paging.
	 */
	public LongListResponse(LongListRequest req) {
		if(null != req) {
			m_limit = req.getLimit();
			m_startFrom = req.getStartFrom();
		}
	}

	public LongListResponse(String[] colNames) {
		setColNames(colNames);
	}

	/**
	 * Reads all rows of the result set (within the paging of req when given); the column names are
	 * the result labels.
	 */
	public static LongListResponse createFromResSet(ResSet rs, LongListRequest req) {
		LongListResponse res = new LongListResponse(req);
		res.setColNames(rs.getColumns());
		int nCols = res.m_colNames.size();
		int startFrom = null == req ? 0 : Math.max(0, req.getStartFrom());
		int limit = null == req ? 0 : req.getLimit();
		int row = 0;
		while(rs.next()) {
			if(row++ < startFrom)
				continue;
			if(limit > 0 && res.getRowsNumber() >= limit)
				break;
			for(int c = 1; c <= nCols; c++)
				res.m_values.add(rs.getObject(c));
		}
		return res;
	}

	public List<String> colNames() {
		return m_colNames;
	}

	public List<Object> values() {
		return m_values;
	}

	public String[] getColNames() {
		return m_colNames.toArray(new String[m_colNames.size()]);
	}

	public void setColNames(String[] colNames) {
		m_colNames = null == colNames ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(colNames));
	}

	public void setColNames(List<String> colNames) {
		m_colNames = null == colNames ? new ArrayList<String>() : new ArrayList<String>(colNames);
	}

	public List<Object> getValues() {
		return m_values;
	}

	public void setValues(List<Object> values) {
		m_values = null == values ? new ArrayList<Object>() : values;
	}

	public int getSourceStatus() {
		return m_sourceStatus;
	}

	public void setSourceStatus(int sourceStatus) {
		m_sourceStatus = sourceStatus;
	}

	public int getLimit() {
		return m_limit;
	}

	public void setLimit(int limit) {
		m_limit = limit;
	}

	public int getStartFrom() {
		return m_startFrom;
	}

	public void setStartFrom(int startFrom) {
		m_startFrom = startFrom;
	}

	public int getRowsNumber() {
		int n = m_colNames.size();
		return 0 == n ? 0 : m_values.size() / n;
	}

	/**
	 * Appends a row of nulls.
	 */
	public void addRow() {
		for(int i = 0; i < m_colNames.size(); i++)
			m_values.add(null);
	}

	/**
	 * Offers a row within the paging of the response: the first startFrom rows offered are skipped,
	 * then rows are stored until limit rows are there (limit 0: no limit). Returns false once the
	 * limit is reached, so the caller may stop offering.
	 */
	public boolean addRow(List<Object> row) {
		if(row.size() != m_colNames.size())
			throw new IllegalArgumentException("Row has " + row.size() + " values for " + m_colNames.size() + " columns");
		if(m_offeredRows++ < m_startFrom)
			return true;
		if(m_limit > 0 && getRowsNumber() >= m_limit)
			return false;
		m_values.addAll(row);
		return !(m_limit > 0 && getRowsNumber() >= m_limit);
	}

	public boolean addRow(Object[] row) {
		return addRow(Arrays.asList(row));
	}

	/**
	 * Appends row of src, matching the columns by name; columns src lacks stay null.
	 */
	public void addRow(LongListResponse src, int row) {
		addRow();
		int last = getRowsNumber() - 1;
		for(int c = 0; c < m_colNames.size(); c++) {
			int srcCol = src.findColumn(m_colNames.get(c));
			if(srcCol >= 0)
				setCell(last, c, src.getCell(row, srcCol));
		}
	}

	private int findColumn(String name) {
		int i = m_colNames.indexOf(name);
		if(i >= 0)
			return i;
		for(int c = 0; c < m_colNames.size(); c++)
			if(m_colNames.get(c).equalsIgnoreCase(name))
				return c;
		return -1;
	}

	private int columnIndex(String name) {
		int i = findColumn(name);
		if(i < 0)
			throw new IllegalArgumentException("No column " + name + " in " + m_colNames);
		return i;
	}

	public Object getCell(int row, int col) {
		if(col < 0 || col >= m_colNames.size())
			throw new IndexOutOfBoundsException("Column " + col);
		return m_values.get(row * m_colNames.size() + col);
	}

	public Object getCell(int row, String col) {
		return getCell(row, columnIndex(col));
	}

	public Object getCell(int row, IName col) {
		return getCell(row, col.getName());
	}

	public Long getIdCell(int row, IName col) {
		Object v = getCell(row, col);
		return null == v ? null : (v instanceof Long ? (Long) v : Long.valueOf(((Number) v).longValue()));
	}

	/**
	 * Sets a cell; a negative row is the last row.
	 */
	public void setCell(int row, int col, Object value) {
		if(row < 0)
			row = getRowsNumber() - 1;
		if(col < 0 || col >= m_colNames.size())
			throw new IndexOutOfBoundsException("Column " + col);
		m_values.set(row * m_colNames.size() + col, value);
	}

	public void setCell(int row, IName col, Object value) {
		setCell(row, columnIndex(col.getName()), value);
	}

	/**
	 * Sets the cell of the last row.
	 */
	public void setCell(IName col, Object value) {
		setCell(-1, col, value);
	}
}
