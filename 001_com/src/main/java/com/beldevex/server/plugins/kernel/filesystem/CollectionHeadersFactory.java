/*
 * Loads the per-type attribute rows (id, type and size) of a node's collections and keeps them
 * sorted by type so they can be binary searched. getCollectionHeader finds the entry for a type
 * and then asks the node for the full header item. That request goes back through the cache to
 * CollectionHeaderFactory, with the type id as the key. The item reports size 0, so it does not
 * count toward the cache budget.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CollectionHeadersFactory implements ITreeCache.IItemFactory {
	public static class CollectionHeaders implements ICollectionHeaders{
		private CHAttr[] m_chAttr;
		
		public static class CHAttr{
			long m_id;
			long m_type;
			long m_size;
			public CHAttr(long id, long type, long size) {
				super();
				m_id = id;
				m_type = type;
				m_size = size;
			}
			public long getType() {
				return m_type;
			}
		}

		/**
		 * Sorts the passed array in place and keeps that same array.
		 */
		public CollectionHeaders(CHAttr[] chAttr) {
			m_chAttr = chAttr;
			Arrays.sort(chAttr, getComparator());
		}

		/**
		 * Returns null when the type has no entry; otherwise the header comes from the cache under
		 * this node and type.
		 */
		public ICollectionHeader getCollectionHeader(ITreeCache.ITreeNode node, long typeId) throws EFiles.ECollectionHeaderNotFound {
			CHAttr chAttr = getCHAttr(typeId);
			if(chAttr == null) return null;
			ITreeCache.ITreeNodeItem item = node.getNodeItem(ICollectionHeader.class, chAttr.m_type);
			return (ICollectionHeader)item.getInterface();
		}

		
		public long getCollectionSize(long typeId) {
			CHAttr res = getCHAttr(typeId);
			return res == null ? 0 : res.m_size;
		}

		/**
		 * Orders by type only; id and size play no part.
		 */
		private Comparator<CHAttr> getComparator() {
			return new Comparator<CHAttr>() {
				public int compare(CHAttr first, CHAttr second) {
					return ((Long)first.m_type).compareTo(second.m_type);
				}
			};
		}

		private CHAttr getCHAttr(long typeId) {
			// The probe sets only the type because the comparator compares nothing else; if types
			// repeat, any matching entry may be returned.
			int idx = Arrays.binarySearch(m_chAttr, new CHAttr(0,typeId,0), getComparator());
			return idx < 0 ? null : m_chAttr[idx];
		}

		/**
		 * Lists the types whose size is above zero, in ascending type order.
		 */
		public List<Long> getNonEmptyTypeIds() {
			ArrayList<Long> res = new ArrayList<Long>();
			for(CHAttr attr : m_chAttr)
				if(attr.m_size > 0)
					res.add(attr.m_type);
			return res;
		}
	}
	
	private static class CollectionHeadersItem implements ITreeCache.ITreeNodeItem{
		
		private CollectionHeaders m_ch;

		public CollectionHeadersItem(CollectionHeaders ch) {
			m_ch = ch;
		}

		@SuppressWarnings("unchecked")
		public <T> T getInterface() {
			return (T) m_ch;
		}

		public long getSize() {
			return 0;
		}

		public boolean isDelegated() {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class intf, Object key) {
		return new CollectionHeadersItem(new CollectionHeaders(TCollection.PQGetCollectionHeaderAttrs.exec(node)));
	}

}
