/*
 * Builds and memoizes Node chains for a given id. For an id it has not seen, it asks the parent
 * getter for the parent id, fetches that parent recursively and caches the new node. A null parent
 * id ends the chain, and shared ancestors are built only once.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

import com.beldevex.server.srvapi.ITreeCache;

import java.util.HashMap;

public class NodeCache implements INodeGetter{
	
	private ITreeCache.IParentGetter m_parentGetter;
	
	HashMap<Long, Node> m_map = new HashMap<Long, Node>();
	
	public NodeCache(ITreeCache.IParentGetter getter) {
		m_parentGetter = getter;
	}
	
	public Node getNode(long id) {
		Node res = m_map.get(id);
		if (null == res){
			Long parentId = m_parentGetter.getParentId(id);
			Node parent = (null == parentId? null:getNode(parentId));
			res = new Node(id, parent);
			m_map.put(id, res);
		}
		return res;
	}
}
