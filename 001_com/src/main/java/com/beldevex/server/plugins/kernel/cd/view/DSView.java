/*
 * Turns an inner dataset iterator into filtered, projected rows. Each inner row is scattered into
 * a full-width work array by field index. Registered filters then run in the order they were
 * added, each reading chosen slots and writing its results starting at its own position. The where
 * entries are checked by equality, and rows that fail are skipped. iterator() returns only the
 * requested fields and reads one row ahead. setInnerIterator, setReqFields and setFiltersWhere
 * must all be called before iterator(), because getRow and next read those fields.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DSView implements Iterable<List<Object>>{

	/**
	 * Holds one filter step: the slots it reads, the first slot it writes and the filter that
	 * computes the values.
	 */
	static class Filter {
		Filter(){
		}
		IDSFilterFactory.IDSFilter m_filter;
		int[] m_reqFields;
		int m_position; 
	}

	/**
	 * Slot indexes into the full-width row, listed in the order the output rows return them.
	 */
	private int[] m_reqFields;
	private List<Filter> m_filters = new ArrayList<DSView.Filter>();
	/**
	 * Width of the work array, which must cover every slot that the inner fields, the filters and
	 * the where entries use.
	 */
	private int m_innerRowSize;
	private DSDataset.DSIterator m_innerDS;
	private Collection<DSViewFactory.WhereEntry> m_where;
	private CollectionViewRequest m_req;

	public DSView(CollectionViewRequest req, int innerRowSize) {
		m_innerRowSize = innerRowSize;
		m_req = req;
	}

	void setInnerIterator(DSDataset.DSIterator innerDS){
		m_innerDS = innerDS;
	}

	Iterator<Object[]> getInnerIterator(){
		return m_innerDS;
	}

	void addFilter(int []reqFields, int position, IDSFilterFactory.IDSFilter flt){
		Filter innerFlt = new Filter();
		innerFlt.m_position = position;
		innerFlt.m_reqFields = reqFields;
		innerFlt.m_filter = flt;
		m_filters.add(innerFlt);
	}
	
	List<Filter> getFilters(){
		return m_filters;
	}

	// reads inner rows until one passes the where conditions; false when exhausted
	private boolean getRow(final Object[] values ){
		// bPass starts false, so an exhausted inner iterator gives false. With no where entries,
		// the first row read passes.
		boolean bPass = false;
		int[] innerFlds = m_innerDS.getFields();
		while (m_innerDS.hasNext()){
			bPass = true;
			Object[] row = m_innerDS.next();
			for (int i=0; i<innerFlds.length;i++){
				values[innerFlds[i]] = row[i];
			}
			// Filters run in list order, so a filter can read slots an earlier filter wrote in
			// this same row.
			for (Filter filter: m_filters){
				Object []fltVals = new Object[filter.m_reqFields.length];
				for (int i=0; i<filter.m_reqFields.length;i++){
					fltVals[i] = values[filter.m_reqFields[i]];
				}
				Object [] vals = filter.m_filter.calculateFields(fltVals);
				// Results are written to consecutive slots; a filter at position 4 that returns 2
				// values fills slots 4 and 5.
				System.arraycopy(vals, 0, values, filter.m_position, vals.length);
			}

			// Every where entry must match; the first mismatch ends the check and the loop reads
			// the next inner row.
			for (DSViewFactory.WhereEntry entry: m_where){
				bPass = Utils.equals(entry.value, values[entry.field]); 
				if (!bPass)
					break;
			}
			
			if (bPass)
				break;
		}//while
		return bPass;
	}
	
	@Override
	public Iterator<List<Object>> iterator() {
		return new Iterator<List<Object>>() {
			
			// One work array is reused for every row, so next() copies the requested slots out
			// before it is overwritten.
			Object [] row = new Object[m_innerRowSize];
			// The first row is fetched when the iterator is created, so hasNext can answer without
			// reading ahead again.
			boolean bHashNext = getRow(row); 
			
			
			@Override
			public boolean hasNext() {
				return bHashNext;
			}
			
			@Override
			public List<Object> next() {
				Object [] res = new Object[m_reqFields.length];

				for (int  i=0; i<m_reqFields.length; i++){
					res[i] = row[m_reqFields[i]];
				}
				
				// The next matching row is read only after the current values have been copied
				// into res.
				bHashNext = getRow(row);
				
				return Arrays.asList(res);
			}
			
			@Override
			public void remove() {
			}
		};
	}

	public void remove() {
	}

	/**
	 * Maps each requested name to its position in natOrder; a name that is not present yields -1.
	 * For example, natOrder [id, name, parent] and reqOrder [parent, id] give [2, 0].
	 */
	static int[] getFieldsOrder(ArrayList<String> natOrder, String[] reqOrder) {
		int res[] = new int[reqOrder.length];
		
		int i=0;
		for (String f: reqOrder){
			res[i++] = natOrder.indexOf(f);
		}
		return res;
	}


	public void setReqFields(int[] reqFields) {
		m_reqFields = reqFields;
	}

	public int[] getReqFields() {
		return m_reqFields;
	}

	/**
	 * The entries compare WhereEntry.field as a slot in the full-width row, after the filters have
	 * run.
	 */
	public void setFiltersWhere(Collection<DSViewFactory.WhereEntry> where) {
		m_where = where;
	}

	public Long getParentId() {
		return m_req.getParentId();
	}

	public CollectionViewRequest getRequest() {
		return m_req;
	}
}
