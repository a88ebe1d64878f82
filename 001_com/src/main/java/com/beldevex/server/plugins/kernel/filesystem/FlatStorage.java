/*
 * Map from node id to node. create returns the existing node or adds a new one, and tryRemove
 * drops a node only when it holds no cached keys. invalidate removes a node and returns an
 * iterator over its keys, which is empty for an unknown id.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlatStorage<T extends FlatNode> {
	Map<Long, T> m_map = new HashMap<Long, T>();
	
	T create(long id) {
		T res = get(id);
		if (null == res) {
			res = createNode(id);
			m_map.put(id, res);
		}
		return res;
	}

	/**
	 * The unchecked cast only holds when T is FlatNode.
	 */
	@SuppressWarnings("unchecked")
	protected T createNode(long id) {
		return (T) new FlatNode(id);
	}
	
	T get(long id) {
		return m_map.get(id);
	}
	
	void tryRemove(T node){
		if(node.getCachedItemKeys().isEmpty()){
			m_map.remove(node.getNodeId());
		}
	}
	Iterator<Cache.CacheKey> invalidate(long id){
		T node = m_map.remove(id);
		Collection<Cache.CacheKey> c = null == node ? Collections.EMPTY_LIST : node.getCachedItemKeys();
		return c.iterator();
	}
	
	public void clear() {
		m_map.clear();
	}	
}
