/*
 * Computes one field: the path of the node given as the first required value, using a path
 * calculator created for each view. Parent lookups go through the standard parent getter except at
 * the view's parent node. Segment names come from the name field of each node's file table row in
 * the flat cache.
 */
package com.beldevex.server.plugins.kernel.cd.view;

import com.beldevex.server.plugins.kernel.filesystem.StdParentGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.INameGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.NodeCache;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.ITableRow;

public class PathFilterFactory implements IDSFilterFactory
{
	static class PathFilter implements IDSFilter
	{
		private PathCalculator m_pc;

		PathFilter(PathCalculator pc)
		{
			m_pc = pc;
		}

		@Override
		public Object[] calculateFields(Object... reqFields)
		{
			return new Object[] { m_pc.getPath((Long) reqFields[0]) };
		}

	}

	@Override
	public IDSFilter createFilter(final DSView view)
	{
		// paths are built relative to the view's parent node
		return new PathFilter(new PathCalculator(new NodeCache(
				new ITreeCache.IParentGetter()
				{
					StdParentGetter m_stdGetter = new StdParentGetter();

					@Override
					public Long getParentId(long idNode)
							throws ITreeCache.ENodeIsOutOfTree
					{
						Long res = null;
						Long parentId = view.getParentId();
						// Returning null ends the climb, and the view's parent is checked before
						// the standard getter is asked.
						if (idNode != parentId)
						{
							res = m_stdGetter.getParentId(idNode);
						}
						return res;
					}
				}), new INameGetter()
		{
			IFlatCache fc = SrvApiAlgs.getIFlatCache();

			@Override
			public String getName(long id)
			{
				ITableRow tabRow = (ITableRow) fc.getNode(id).getNodeItem(
						ITableRow.class, TFile.class.getName()).getInterface();
				return (String) tabRow.getField(TFile.name);
			}
		}));
	}

}
