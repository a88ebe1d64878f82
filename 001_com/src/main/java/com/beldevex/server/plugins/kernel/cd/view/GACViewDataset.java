/*
 * Collects rows for a view by walking from the request's parent node up to the ground node. At
 * each node that has a collection of the request's file type, it appends that collection's members
 * as rows. Subclasses supply the file type id and the members, and may restrict which types are
 * allowed; PLDataset reads members through the general file API as the system user. Each row
 * starts with the node id, followed by the column values, and list2DSIterator serves the rows
 * projected onto the requested field indices.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dataset of items from global accessible collections, collected from the
 * requested parent node up to the ground node.
 */
public abstract class GACViewDataset implements DSDataset
{

	/**
	 * Column names that follow the leading node id, so a row is one wider than this array.
	 */
	protected String[] m_colNames;

	public static class PLDataset extends GACViewDataset
	{
		/**
		 * Name of a request header holding an extra where map that is copied into each member
		 * query.
		 */
		public final static String WHERE_HEADER = ProgressiveList.class.getName()+".whereHeader";
		final static String[] PL_NAMES = new String[] {
				ProgressiveList.f_id.getName(), ProgressiveList.f_name.getName(),
				ProgressiveList.f_key.getName(), ProgressiveList.f_is_active.getName(),
				ProgressiveList.f_data.getName() };
		public PLDataset()
		{
			super(PL_NAMES);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void addMembers(List<Object[]> res, long parentId,
				long colId, int[] reqFields, CollectionViewRequest req)
		{
			// Runs as the system user; the finally block pops it on every exit, including
			// failures.
			ICurrentUser.Helper.pushSystem();
			try
			{
				IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack
						.getInterface(IFileApi.IGeneral.class);
				CollectionViewRequest localReq = new CollectionViewRequest();
				localReq.setParentId(parentId);
				// The first request argument names the collection type to read.
				localReq.setTarget((String) req.getArgs().get(0));
				localReq.setColumns(Arrays.asList(m_colNames));
				localReq.setDbValue(true);
				Map<String, Object> where = (Map<String, Object>) req.getHeaders().get(WHERE_HEADER);
				String is_activeKey = TFile.is_active.getName();
				if (null != where)
				{
					localReq.getWhere().putAll(where);
				}
				// When the caller filters on is_active, through either the plain where map or a
				// column expression, the local query sets it to the fixed value 2 rather than
				// passing the caller's value.
				if(req.getWhere().containsKey(is_activeKey))
				{
					localReq.getWhere().put(is_activeKey, 2);
				}
				for (WhereExpr we : req.getWhereExprs())
				{
					if (we instanceof WhereExpr.ColumnExpr)
					{
						WhereExpr.ColumnExpr ce = (WhereExpr.ColumnExpr) we;
						if (is_activeKey.equals(ce.getColumnName()))
						{
							localReq.getWhere().put(is_activeKey, 2);
						}
					}
				}
				// Ordered by name, so each node's members come out sorted.
				localReq.getOrderBy().add(TFile.name.getName());
				LongListResponse localResp = gen.view(localReq);
				List<Object> row = new ArrayList<>();
				for (int i = 0; i < localResp.getRowsNumber(); i++)
				{
					row.add(parentId);
					// Values arrive flat, row after row: with five columns, row i spans [5i,
					// 5i+5). Each row gets the node id in front and is copied out by toArray, so
					// the list can be cleared and reused.
					row.addAll(localResp.getValues().subList(i * localResp.getColNames().length, (i + 1) * localResp.getColNames().length));
					res.add(row.toArray());
					row.clear();
				}
			} finally
			{
				ICurrentUser.Helper.popUser();
			}
		}
		
		@Override
		protected long getFiletypeId(LongListRequest req)
		{
			// Finds the named collection type's primary header among the ground node's file type
			// headers.
			IFiletypeHeaders hs = (IFiletypeHeaders) SrvApiAlgs.getITreeCache()
					.getNode(SrvApiConsts.ReservedKeys.GROUND.getKey())
					.getNodeItem(IFiletypeHeaders.class, 0L).getInterface();
			CollectionViewRequest cvReq = (CollectionViewRequest)req;
			String colName = (String) cvReq.getArgs().get(0);
			return hs.getPrimaryHeader(colName).getId();
		}
		
		@Override
		protected boolean isGACAllowed(long ftId)
		{
			boolean res = super.isGACAllowed(ftId);
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
			IFiletype ft = meta.getFiletype(ftId);
			// Allowed only for classifier, node classifier or configurator file types.
			res &= ft.containsFlag(IFiletype.FF_CLASSIFIER)
					|| ft.containsFlag(IFiletype.FF_NODE_CLASSIFIER)
					|| ft.containsFlag(IFiletype.FF_CONFIGURATOR);
			return res;
		}
		
	}

	public GACViewDataset(String[] colNames)
	{
		m_colNames = colNames;
	}

	protected abstract long getFiletypeId(LongListRequest req);

	protected abstract void addMembers(List<Object[]> res, long parentId, long colId, int[] reqFields, CollectionViewRequest req);

	/**
	 * Yields the start node, then each ancestor in turn; getParentId returns null at the ground
	 * node, so ground is the last id produced.
	 */
	protected Iterator<Long> createNodeIterator(final long parentId)
	{
		return new Iterator<Long>()
		{
			Long m_next = parentId;

			@Override
			public boolean hasNext()
			{
				return null != m_next;
			}

			@Override
			public Long next()
			{
				Long res = m_next;
				m_next = getParentId(m_next);
				return res;
			}

			@Override
			public void remove()
			{
			}
		};
	}

	/**
	 * Returns the id of the node's collection header for ftId, or null when the node has none.
	 */
	private Long getNemptyCollectionId(long id, IFlatCache fc, long ftId)
	{
		ITreeCache.ITreeNode node = fc.getNode(id);
		ICollectionHeaders colHeaders = (ICollectionHeaders) node.getNodeItem(ICollectionHeaders.class, 0L).getInterface();
		ICollectionHeader colHeader = colHeaders.getCollectionHeader(node, ftId);
		return colHeader == null ? null : colHeader.getId();
	}
	
	protected Long getParentId(long id)
	{
		return id == SrvApiConsts.ReservedKeys.GROUND.getKey() ? null : TFile.PQGetParentId.exec(id);
	}
	
	protected boolean isGACAllowed(long ftId)
	{
		return true;
	}

	@Override
	public DSIterator getIterator(DSView view, int[] reqFields,
			Collection<DSViewFactory.WhereEntry> where)
	{
		// Rows from all nodes collect here, the start node's first; a type that is not allowed
		// yields an empty iterator.
		List<Object[]> res = new ArrayList<Object[]>();
		long ftId = getFiletypeId(view.getRequest());
		if(isGACAllowed(ftId))
		{
			IFlatCache fc = SrvApiAlgs.getIFlatCache();
			long parentId = view.getRequest().getParentId();
			Iterator<Long> iId = createNodeIterator(parentId);
			while (iId.hasNext())
			{
				parentId = iId.next();
				Long colId = getNemptyCollectionId(parentId, fc, ftId);
				if (null != colId)
				{
					addMembers(res, parentId, colId, reqFields, view.getRequest());
				}
			}
		}
		return list2DSIterator(res, m_colNames.length + 1, reqFields);
	}

	/**
	 * For each row, returns only the columns at reqFields, in that order; for PLDataset, reqFields
	 * {0,2} gives the node id and the second named column. The row count is read once, when the
	 * iterator is created.
	 */
	public static DSIterator list2DSIterator(final List<Object[]> res,	final int rowSz, final int[] reqFields)
	{
		return new DSIterator()
		{
			int iCurrent = 0;
			int size = res.size();

			@Override
			public int[] getFields()
			{
				return reqFields;
			}

			@Override
			public boolean hasNext()
			{
				return iCurrent < size;
			}

			@Override
			public Object[] next()
			{
				int pos = iCurrent++;
				Object[] sl = res.get(pos);
				Object[] resArr = new Object[reqFields.length];
				for (int i = 0; i < reqFields.length; ++i)
				{
					resArr[i] = sl[reqFields[i]];
				}
				return resArr;
			}

			@Override
			public void remove()
			{
			}
		};
	}

}
