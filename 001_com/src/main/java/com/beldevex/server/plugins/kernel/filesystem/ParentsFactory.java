/*
 * Builds the IParents item of tree-cache nodes incrementally from the parent node's item. The
 * ground instance has no parents. Each deeper node copies its parent's sorted array of direct
 * parents and inserts the id of its own parent node, which getLocal supplies. getAllParents
 * returns the same array as getDirectParents.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.IParents;

import java.util.Arrays;

public class ParentsFactory extends TCFactoryHelper.IncrementalTCFactory2<IParents, Long>{

	@Override
	protected ITreeCache.ITreeNodeItem getGroundInstance(ITreeCache.ITreeNode node, Class cls, Object key, Long loc) {
		return new TCFactoryHelper.TCItem<>(new IParents() {
			
			@Override
			public long[] getDirectParents() {
				return new long[0];
			}

			@Override
			public long[] getAllParents() {
				return getDirectParents();
			}
		}, 0L, false);
	}

	
	
	@Override
	protected ITreeCache.ITreeNodeItem getIncInstance(ITreeCache.ITreeNode node, Class cls,
			Object key, ITreeCache.ITreeNodeItem parent, final Long loc) {
		
		long[] parentIds = ((IParents)parent.getInterface()).getDirectParents();

		final long[] res = new long[parentIds.length + 1];

		// insert loc into the sorted parent ids
		int pos = -Arrays.binarySearch(parentIds, loc) - 1;
		System.arraycopy(parentIds, 0, res, 0, pos);
		res[pos] = loc;
		System.arraycopy(parentIds, pos, res, pos + 1, parentIds.length - pos);

		return new TCFactoryHelper.TCItem<>(new IParents() {
			
			@Override
			public long[] getDirectParents() {
				return res;
			}

			@Override
			public long[] getAllParents() {
				return getDirectParents();
			}
		}, res.length * 8, false);
	}

	/**
	 * A node without a parent node has a null local value.
	 */
	@Override
	protected Long getLocal(ITreeCache.ITreeNode node) {
		ITreeCache.ITreeNode parent = node.getParentNode();
		return null == parent ? null : parent.getNodeId();
	}
	
}
