/*
 * Builds view rows from child records that may sit under several nested collections. If the where
 * conditions fix the id column, one query covers the single collection named by that file's
 * parents info. Otherwise a recursive walk from the view's parent records every (parent id,
 * filetype) pair that has children of a configured filetype. Each pair is then queried and the
 * results are concatenated. NodeResult holds one inner request with the columns, where conditions
 * and an is_active condition; it is reused for every query and only the parent id and target are
 * changed between calls.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChildsDataset implements DSDataset{

	protected Class [] m_ftCls;
	/**
	 * Indexed by view field number, mapping each field to its filetype column name.
	 */
	protected String[] m_ftFields;
	/**
	 * Index of the field whose where value, when present, selects the single-record path in
	 * getIterator.
	 */
	private int m_idColumn;
	
	public ChildsDataset(Class[] ftCls, String[] ftFields, int idColumn) {
		m_ftCls = ftCls;
		m_ftFields = ftFields;
		m_idColumn = idColumn;
	}

	
	/**
	 * One collection to query: the file id that owns it and the filetype class name used as the
	 * view target.
	 */
	static class AssignableCollection{
		long m_parentId;
		String m_target;
	}
	
	@Override
	public DSIterator getIterator(DSView view, int[] reqFields,  Collection<DSViewFactory.WhereEntry> where) {
		final NodeResult nr = new NodeResult(reqFields,where);
		List<Object> values;
		
		Long id = getIdColumnFromWhere(where);
		if (null != id){
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			// The parents info gives both the owning file id and the collection type; the type is
			// resolved through IMeta to the filetype name used as the view target.
			IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(id);
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			String ftName = meta.getFiletype(parentInfo.getCollectionType()).getName(); 
			values = nr.get(parentInfo.getParentFileId(), ftName);
		} else {
			values = new ArrayList<Object>();
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			// Pairs are visited in the depth-first order the walk produced them, so rows of a
			// parent's collection come before rows of its descendants.
			for (AssignableCollection col: getAssignableCollections(gen, view.getParentId()))
				values.addAll(nr.get(col.m_parentId, col.m_target));
		}
		
		return new DSIterator() {
			
			// values is a flat list holding reqFields.length values per row; for example, 9 values
			// with 3 fields give 3 rows.
			int sz = values.size()/reqFields.length;
			int len = reqFields.length;
			int current = 0;
			
			@Override
			public void remove() {}
			
			@Override
			public boolean hasNext() {
				return current < sz;
			}
			
			@Override
			public Object[] next() {
				int st = current*len;
				current++;
				// The fixed-size target array keeps the returned row exactly len long.
				return values.subList(st, st+len).toArray(new Object[len]);
			}
			
			@Override
			public int[] getFields() {
				return reqFields;
			}
		};
	}
	
	private List<AssignableCollection> getAssignableCollections(IFileApi.IGeneral gen, long parentId){
		ArrayList<AssignableCollection> res = new ArrayList<AssignableCollection>();
		CollectionViewRequest req = new CollectionViewRequest();
		// The walk only needs child ids, so its shared request selects just the id column.
		req.getColumns().add(TFile.id.getName());
		getAssignableCollections_rec(gen, parentId, res, req);
		return res;
	}

	private void getAssignableCollections_rec(IFileApi.IGeneral gen, long parentId,
			ArrayList<AssignableCollection> res, CollectionViewRequest req) 
	{
		for (Class ft: m_ftCls){
			// The request object is shared across recursion levels, so parent id and target are
			// reset on every iteration; a recursive call leaves them pointing at a deeper node.
			req.setParentId(parentId);
			req.setTarget(ft.getName());
			
			List<Object> vals = gen.view(req).values();
			
			// A pair is recorded only when the query returns children, and only the returned ids
			// are walked further. The view's own parent is not recorded unless it has such
			// children.
			if (!vals.isEmpty()){
				AssignableCollection ac = new AssignableCollection();
				ac.m_parentId = parentId;
				ac.m_target = ft.getName();
				res.add(ac);
			
				// Each returned value is cast to Long as a child file id, so the id column must
				// come back as Long values.
				for (Object objId : vals){
					getAssignableCollections_rec(gen, (Long)objId, res, req);
				}
			}
		}
	}


	private Long getIdColumnFromWhere(Collection<DSViewFactory.WhereEntry> where) {
		for (DSViewFactory.WhereEntry entry: where){
			// The first matching entry wins, and its value must be a Long or the cast fails.
			if (entry.field == m_idColumn)
				return (Long)entry.value;
		}
		return null;
	}


	class NodeResult
	{
		private CollectionViewRequest m_innerReq;
		private IFileApi.IGeneral m_gen;

		/**
		 * Column and where names are resolved once here, so get() only has to retarget the same
		 * request.
		 */
		public NodeResult(int[] reqFields,Collection<DSViewFactory.WhereEntry> where){
			m_innerReq = new CollectionViewRequest();
			for (int fNo: reqFields){
				m_innerReq.getColumns().add(m_ftFields[fNo]);
			}
			for (DSViewFactory.WhereEntry we: where){
				m_innerReq.getWhere().put(m_ftFields[we.field], we.value);
			}
			// Added after the caller's where entries, so every inner query carries this is_active
			// condition.
			m_innerReq.getWhere().put(TFile.is_active.getName(), 2);
			m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		}
		
		/**
		 * It mutates the shared request on each call, so calls run one after another and each
		 * result list is taken before the next call.
		 */
		List<Object> get(long id, String target){
			m_innerReq.setParentId(id);
			m_innerReq.setTarget(target);
			return m_gen.view(m_innerReq).values();
		}
	}
}
