/*
 * Supplies view rows for one filetype class by running a collection view through the file API and
 * cutting its flat value list into fixed-width rows. Each requested field index is mapped through
 * m_ftFields to a filetype column name, both for the selected columns and for the where entries.
 * The query runs as the system user, and the current user is restored afterwards. list2DSIterator
 * is static so other datasets can reuse the same slicing of a flat result.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CViewDataset implements DSDataset{

	protected Class m_ftCls;
	/**
	 * Indexed by view field number: m_ftFields[i] is the filetype column that supplies field i.
	 */
	protected String[] m_ftFields;
	
	public CViewDataset(Class ftCls, String[] ftFields){
		m_ftCls = ftCls;
		m_ftFields = ftFields;
	}

	@Override
	public DSIterator getIterator(DSView view, int[] reqFields,	Collection<DSViewFactory.WhereEntry> where) {
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		CollectionViewRequest req = createInnerRequest(view.getParentId(), reqFields, where);
		List<Object> res;
		// The view runs under the system user; popUser in the finally block restores the caller
		// even when view throws.
		ICurrentUser.Helper.pushSystem();
		try {
			res = gen.view(req).values();
		} finally {
			ICurrentUser.Helper.popUser();
		}
		
		return list2DSIterator(res, reqFields.length, reqFields);
	}

	/**
	 * Reads res as consecutive groups of rowSz values. For example, 6 values with rowSz 3 give 2
	 * rows. Integer division drops an incomplete trailing group, so 7 values still give 2 rows.
	 */
	public static DSIterator list2DSIterator(
			final List<Object> res, final int rowSz, final int []reqFields ) {
		return new DSIterator() {
			
			int iCurrent = 0;
			int size = res.size()/rowSz;
			
			@Override
			public int[] getFields() {
				return reqFields;
			}
			
			@Override
			public void remove() {
			}
			
			@Override
			public Object[] next() {
				// The post-increment takes the current row before advancing; for the second row
				// with rowSz 3, pos is 3 and the slice is values 3 to 5.
				int pos = iCurrent++ *rowSz;
				Object sl [] = res.subList(pos, pos+rowSz).toArray();
				return sl;
			}
			
			@Override
			public boolean hasNext() {
				return iCurrent < size; 
			}
		};
	}

	protected CollectionViewRequest createInnerRequest(Long parentId,
			int[] reqFields, Collection<DSViewFactory.WhereEntry> where) 
	{
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(parentId);
		req.setColumns(getResFields(reqFields));
		req.setTarget(m_ftCls.getName());
		for (DSViewFactory.WhereEntry entry: where){
			// Where entries carry field indexes, so they are translated to column names the same
			// way as the selected columns.
			req.getWhere().put(m_ftFields[entry.field], entry.getValue());
		}
		return req;
	}

	/**
	 * The output order follows reqFields, which is what lets list2DSIterator pair each value with
	 * getFields()[i].
	 */
	List<String> getResFields(int[] reqFields){
		ArrayList<String> res = new ArrayList<String>(reqFields.length);
		for (int i=0; i<reqFields.length; i++){
			res.add(m_ftFields[reqFields[i]]);
		}
		return res;
	}
}
