/*
 * Builds tree-cache items for file-system nodes, where the ground node holds the real data and
 * every other node derives from or shares its parent's item. TCItem wraps any interface together
 * with a size and a delegated flag. GroundItemFactory loads an interface only at the ground node
 * and lets other nodes reuse the ancestor's one. IncrementalTCFactory2 has subclasses build each
 * non-ground item from its parent's item plus a per-node local value; IncrementalTCFactory takes
 * that local value to be the node's non-empty collection header of one type.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.ITreeCache.IItemFactory;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.ITreeCache.ITreeNodeItem;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;

public class TCFactoryHelper {

	public static class TCItem<TItf> implements ITreeNodeItem {
		private TItf m_itf;
		private boolean m_bDelegated;
		private long m_size;

		public TCItem(TItf itf, long size, boolean bDelegated)
		{
			m_itf = itf;
			m_bDelegated = bDelegated;
			m_size = size;
		}

		/**
		 * Unchecked cast: the caller chooses T, so a mismatch with the wrapped interface only
		 * shows up as a ClassCastException where the result is used.
		 */
		public <T> T getInterface() {
			return (T) m_itf;
		}

		public long getSize() {
			return m_size;
		}

		public boolean isDelegated() {
			return m_bDelegated;
		}
	}

	public static ICollectionHeader getNemptyCollectionHeader(long id, ReservedKeys typeKey) {
		return getNemptyCollectionHeader(id, typeKey.getKey());
	}

	/**
	 * Returns null instead of an empty header when the node's collection of this type has size 0.
	 * The headers come from the node's ICollectionHeaders item stored under key 0L.
	 */
	public static ICollectionHeader getNemptyCollectionHeader(long id, long typeId) {
		ITreeNode node = SrvApiAlgs.getIFlatCache().getNode(id);
		ICollectionHeaders colHeaders = node.getNodeItem(ICollectionHeaders.class, 0L).getInterface();
		long sz = colHeaders.getCollectionSize(typeId);
		if(sz == 0) return null;
		return colHeaders.getCollectionHeader(node, typeId);
	}

	public static abstract class IncrementalTCFactory2<TItf, TLocal> implements IItemFactory {
		public ITreeNodeItem getInstance(ITreeNode node, Class cls, Object key) throws EUnknownItemKey {
			TLocal loc = getLocal(node);
			ITreeNodeItem res;
			if (node.getNodeId() == ReservedKeys.GROUND.getKey()) {
				res = getGroundInstance(node, cls, key, loc);
			} else {
				// Asking the parent for the same class and key runs the factory for the parent
				// first, so items are built top-down from the ground node.
				ITreeNodeItem parent = node.getParentNode().getNodeItem(cls, key);
				res = getIncInstance(node, cls, key, parent, loc);
			}
			return res;
		}
		protected abstract TLocal getLocal(ITreeNode node);
		protected abstract ITreeNodeItem getIncInstance(ITreeNode node, Class cls, Object key, ITreeNodeItem parent, TLocal loc);
		protected abstract ITreeNodeItem getGroundInstance(ITreeNode node, Class cls, Object key, TLocal loc);
	}

	public static abstract class IncrementalTCFactory<TItf> extends IncrementalTCFactory2<TItf, ICollectionHeader> {
		private long m_typeId;
		public IncrementalTCFactory(long typeId) {
			m_typeId = typeId;
		}
		@Override
		protected ICollectionHeader getLocal(ITreeNode node) {
			return TCFactoryHelper.getNemptyCollectionHeader(node.getNodeId(), m_typeId);
		}
	}

	public static abstract class GroundItemFactory<TItf> implements IItemFactory {

		public ITreeNodeItem getInstance(ITreeNode node, Class cls, Object key) {
			ITreeNodeItem res;
			if (ReservedKeys.GROUND.getKey() != node.getNodeId()) {
				res = gelegatedItem(node, cls, key);
			} else {
				TItf ftHeaders = loadGroundInterface(node, cls, key);
				res = new TCItem(ftHeaders, getSize(ftHeaders), false);
			}
			return res;
		}

		protected abstract TItf loadGroundInterface(ITreeNode node, Class cls, Object key);

		protected abstract long getSize(TItf ftHeaders);

		/**
		 * A parent item already marked delegated is returned as is, so all descendants share one
		 * wrapper. Otherwise the parent's interface is rewrapped with size 0 and the delegated
		 * flag set, so only the ground item reports a size.
		 */
		private ITreeNodeItem gelegatedItem(ITreeNode node, Class cls, Object key) {
			ITreeNodeItem parentItem = node.getParentNode().getNodeItem(cls, key);
			ITreeNodeItem res;
			if (parentItem.isDelegated()) {
				res = parentItem;
			} else {
				res = new TCItem(parentItem.getInterface(), 0L, true);
			}
			return res;
		}

	}
}
