/*
 * Wraps another result set and hides the columns the caller may not read. Navigation and column
 * names pass straight through to the source. getObject returns a shared VUnknown marker for any
 * column whose access flag is FALSE.
 */
package com.beldevex.server.plugins.kernel.ep.provider;

import com.beldevex.db.dml.BasicResSet;
import com.beldevex.db.dml.IResSet;
import com.beldevex.server.soap.VUnknown;

import java.util.List;

public class DirrectAccResSet extends BasicResSet implements IResSet{
	final static VUnknown VUNK = new VUnknown();
	private IResSet m_src;
	private List<Boolean> m_acc;



	public DirrectAccResSet(IResSet src, List<Boolean> acc) {
		m_src = src;
		m_acc = acc;
	}
	
	@Override
	public boolean isRowBeg() {
		return m_src.isRowBeg();
	}

	@Override
	public boolean next(){
		return m_src.next();
	}
	
	@Override
	public Object getObject(int columnIndex) throws IndexOutOfBoundsException {
		// Column indices are 1-based, hence the -1: with acc [true, false], column 2 yields VUNK;
		// a null flag counts as readable.
		return Boolean.FALSE.equals(m_acc.get(columnIndex - 1)) ? VUNK : m_src.getObject(columnIndex);
	}

	@Override
	public List<String> getColumns() {
		return m_src.getColumns();
	}


	@Override
	public boolean first() {
		return m_src.first();
	}

}
