/*
 * Loads one collection header row from TCollection for the cache and wraps it as a cache item.
 * getInstance passes the node id and the key, which must be a Long type id, to the header query
 * and returns an item that exposes the immutable CollectionHeader.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;

public class CollectionHeaderFactory implements ITreeCache.IItemFactory {
	/**
	 * Immutable header values; CollectionData builds a fresh one on each flush instead of changing
	 * this one.
	 */
	public static class CollectionHeader implements ICollectionHeader{
		final long m_parentId;
		final long m_size;
		final long m_typeId;
		final long m_owner;
		final long m_creator;
		final long m_created;
		final long m_modifier;
		final long m_modified;
		final long m_id;

		public CollectionHeader(long id, long parentId, long size, long typeId, long owner, long creator, long created, long modifier, long modified) {
			super();
			m_id = id;
			m_parentId = parentId;
			m_size = size;
			m_typeId = typeId;
			m_owner = owner;
			m_creator = creator;
			m_created = created;
			m_modifier = modifier;
			m_modified = modified;
		}

		public long getCreated() {
			return m_created;
		}

		public long getCreator() {
			return m_creator;
		}

		public long getModified() {
			return m_modified;
		}

		public long getModifier() {
			return m_modifier;
		}

		public long getOwner() {
			return m_owner;
		}

		public long getParentId() {
			return m_parentId;
		}

		public long getSize() {
			return m_size;
		}

		public long getTypeId() {
			return m_typeId;
		}

        public long getId() {
            return m_id;
        }
	}
	
	private static class CollectionHeaderItem implements ITreeCache.ITreeNodeItem{
		
		private CollectionHeader m_ch;

		public CollectionHeaderItem(CollectionHeader ch) {
			m_ch = ch;
		}

		@SuppressWarnings("unchecked")
		public <T> T getInterface() {
			return (T) m_ch;
		}

		/**
		 * Counts 1 for each loaded header and 0 when the query returned null, so the cache budget
		 * for this interface is measured in headers.
		 */
		public long getSize() {
			return null == m_ch ? 0 : 1;
		}

		/**
		 * Not delegated, so Cache always stores it and records it in storage.
		 */
		public boolean isDelegated() {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class intf, Object key) {
		return new CollectionHeaderItem(TCollection.PQGetCollectionHeader.exec(node.getNodeId(), (Long)key));
	}

}
