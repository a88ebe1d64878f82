/*
 * Computes one field per configured table field by reading the named table's row for the node
 * given as the first required value. The result always has that many entries, all null when the
 * node has no such row, and the instance is its own filter.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.srvapi.filesystem.ITableRow;

/**
 * Reads the given fields of a node's table row; nulls if the node has no row.
 */
public class TabRowFields implements IDSFilterFactory, IDSFilterFactory.IDSFilter
{

	private String m_tabName;
	private String[] m_tabFields;

	public TabRowFields(String tabName, String[] tabFields)
	{
		m_tabFields = tabFields;
		m_tabName = tabName;
	}

	@Override
	public Object[] calculateFields(Object... reqFields)
	{
		ITableRow row = Helper.getFCItem((Long)reqFields[0], ITableRow.class, m_tabName);
		Object[] res = new Object[m_tabFields.length];
		if (null != row)
		{
			for (int i = 0; i < res.length; ++i)
				res[i] = row.getField(m_tabFields[i]);
		}
		return res;
	}

	@Override
	public IDSFilter createFilter(DSView view)
	{
		return this;
	}

}
