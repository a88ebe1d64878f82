/*
 * Node identified by a long id that records the keys of the items cached for it. Equality and
 * hashing use the id alone.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;
import java.util.List;

public class FlatNode {
	final private long m_id; 
	private List<Cache.CacheKey> m_itemKeys;
	
	public FlatNode(long key) {
		this.m_id = key;
		m_itemKeys = new ArrayList<Cache.CacheKey>();
	}
	
	public long getNodeId() {
		return m_id;
	}
	
	public List<Cache.CacheKey> getCachedItemKeys() {
		return m_itemKeys;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(getNodeId()).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (null == obj || !(obj instanceof FlatNode))
			return false;
		FlatNode other = (FlatNode) obj;
		return getNodeId() == other.getNodeId();
	}
	
	public void addItem(Cache.CacheKey key) {
		ApiAlgs.assertTrue(m_itemKeys.add(key), "");
	}
	
	/**
	 * Rebuilds the key from intf, this node's id and key; the assertion fails when no equal key is
	 * in the list.
	 */
	public void removeItem(Class intf, Object key) {
		ApiAlgs.assertTrue(m_itemKeys.remove(new Cache.CacheKey(intf, getNodeId(), key)), "");
	}
}
