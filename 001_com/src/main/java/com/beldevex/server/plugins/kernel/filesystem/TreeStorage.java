/*
 * Storage for TreeCache nodes that keeps each cached node's ancestor chain in the map. Creating a
 * node creates its parents first, and removal prunes ancestors left empty. Invalidation drops a
 * whole subtree and returns the cached item keys it held.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.Cache.CacheKey;
import com.beldevex.server.plugins.kernel.filesystem.TreeCache.TreeNode;
import com.beldevex.server.srvapi.ITreeCache.IParentGetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class TreeStorage extends FlatStorage <TreeNode> {

	private IParentGetter m_parents;

	public TreeStorage(IParentGetter pg) {
		m_parents = pg;
	}

	@Override
	protected TreeNode createNode(long id) {
		// Recurses through create for the parent, so building one node may build its ancestor
		// chain up to a node whose parent id is null.
		Long parentId = m_parents.getParentId(id);
		TreeNode res;
		if(null== parentId)
		{
			res = new TreeNode(id, null);
		}
		else
		{
			TreeNode parent = create(parentId);
			res = new TreeNode(id, parent);
			parent.appendChild(res);
		}
		return res;
	}

	@Override
	void tryRemove(TreeNode node) {
		// A node is removed only when it has no cached children and no cached items. The parent is
		// then retried, so a chain of newly empty ancestors is pruned bottom-up.
		if(node.getCachedChilds().isEmpty() && node.getCachedItemKeys().isEmpty())
		{
			TreeNode parent = node.getCachedParent();
			if(null != parent) {
				parent.removeChild(node);
				tryRemove(parent);
			}
			m_map.remove(node.getNodeId());
		}
	}

	@Override
	Iterator<CacheKey> invalidate(long id) {
		// Returns an empty iterator when the node is not cached.
		TreeNode node = get(id);
		Iterator<CacheKey> res;
		if(null != node)
		{
			ArrayList<CacheKey> list = new ArrayList<CacheKey>();
			cleanChildNode(list, node);
			res = list.iterator();
			TreeNode parent = node.getCachedParent();
			if(null!=parent) {
				// Only the top node is detached; its descendants go with it because cleanChildNode
				// has already removed them from the map.
				parent.removeChild(node);
			}
		}
		else
		{
			Collection<CacheKey> c = Collections.emptyList();
			res = c.iterator();
		}
		return res;
	}

	private void cleanChildNode(ArrayList<CacheKey> list, TreeNode node) {
		list.addAll(node.getCachedItemKeys());
		m_map.remove(node.getNodeId());
		for(TreeNode childNode:node.getCachedChilds())
		{
			cleanChildNode(list, childNode);
		}
	}

	public void setParentGetter(IParentGetter pg) {
		m_parents = pg;
	}

	public IParentGetter getParentGetter() {
		return m_parents;
	}
}
