/*
 * A cache whose nodes form a tree, layered on the flat Cache with a TreeStorage. Each cached
 * TreeNode links to its parent and keeps its children sorted by node id. Nodes are handed out as
 * TreeNodeStub handles that hold only an id and resolve the parent through the cache on every
 * call. Parent ids come from the cached node when there is one, and otherwise from the single
 * registered IParentGetter. Because the constructor passes none, that getter must be registered
 * before the storage creates nodes.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.ITreeCacheRegistration;
import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

@SuppressWarnings("serial")
public class TreeCache extends Cache implements ITreeCache, ITreeCacheRegistration {

	static class ECacheRefError extends RuntimeException {
		public ECacheRefError(String string) {
			super(string);
		}
		private static final long serialVersionUID = 8965027293572179237L;
	}

	static class EDebugErr extends RuntimeException {

		private static final long serialVersionUID = 1L;
		public long m_nodeId;
		public Set<Long> m_currentNodeIds;

		public EDebugErr(long nodeId, Set<Long> ids) {
			m_nodeId = nodeId;
			m_currentNodeIds = ids;
		}
	}

	public static class TreeNode extends FlatNode {

		private TreeNode m_parent;
		private List<TreeNode> m_childs;

		public TreeNode(long key, TreeNode parent) {
			super(key);
			m_parent = parent;
			m_childs = Collections.emptyList();
		}

		/**
		 * Children stay sorted by id so binarySearch can find them, and the immutable empty list
		 * is swapped for an ArrayList on the first child. With children [2, 9], adding 5 gives pos
		 * -2, so it is inserted at index 1. Adding an id that is already a child fails the
		 * assertion.
		 */
		public void appendChild(TreeNode node) {
			if(m_childs.isEmpty())
			{
				m_childs = new ArrayList<TreeNode>(Arrays.asList(new TreeNode[]{node}));
			}
			else
			{
				int pos = Collections.binarySearch(m_childs, node, new Comparator<TreeNode>() {
					public int compare(TreeNode arg0, TreeNode arg1) {
						return Long.valueOf(arg0.getNodeId()).compareTo(Long.valueOf(arg1.getNodeId()));
					}
				});
				ApiAlgs.assertTrue(pos<0, "Node already in cache");
				m_childs.add(-pos -1, node);
			}
		}

		/**
		 * Fails the assertion when the node is not a child, including when there are no children
		 * at all.
		 */
		public void removeChild(TreeNode node) {
			int pos = Collections.binarySearch(m_childs, node, new Comparator<TreeNode>() {
				public int compare(TreeNode arg0, TreeNode arg1) {
					return Long.valueOf(arg0.getNodeId()).compareTo(Long.valueOf(arg1.getNodeId()));
				}
			});
			ApiAlgs.assertTrue(pos>=0, "Node not found");
			m_childs.remove(pos);
		}

		public boolean isLeaf() {
			return m_childs == null || m_childs.size() == 0;
		}

		public TreeNode getCachedParent() {
			return m_parent;
		}

		public List<TreeNode> getCachedChilds() {
			return m_childs;
		}

		/**
		 * Equality and hash use only the node id, matching the comparator that orders the child
		 * list.
		 */
		@Override
		public int hashCode() {
			return Long.valueOf(getNodeId()).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if(null==obj || !(obj instanceof TreeNode))
				return false;
			TreeNode other = (TreeNode) obj;
			return getNodeId() == other.getNodeId();
		}

	}

	static class TreeNodeStub extends NodeStub {

		public TreeNodeStub(long id, TreeCache cache) {
			super(id, cache);
		}

		/**
		 * Builds a new stub on each call, so the parent is looked up afresh and never held by the
		 * stub.
		 */
		public ITreeNode getParentNode() {
			Long parentId = ((TreeCache)m_cache).getParentId(m_id);
			return (null == parentId)?null:(new TreeNodeStub(parentId, (TreeCache)m_cache));
		}
	}

	public TreeCache(long maxCacheSize, Lock synchObj) {
		super(maxCacheSize, synchObj, new TreeStorage(null));
	}

	/**
	 * Returns a stub without checking the cache, so no node is created or loaded here.
	 */
	public ITreeNode getNode(long id) throws ENodeIsOutOfTree {
		return new TreeNodeStub(id, this);
	}

	/**
	 * Only one parent getter may be registered; a second registration throws instead of replacing
	 * it.
	 */
	public void registerParentGetter(IParentGetter parentGetter) throws EParentGetterAlreadyExists {
		TreeStorage strg = (TreeStorage)getStorage();
		if(strg.getParentGetter() != null)
			throw new EParentGetterAlreadyExists(parentGetter.getClass().getName());
		strg.setParentGetter(parentGetter);
	}

	public IParentGetter getParentGetter() {
		TreeStorage strg = (TreeStorage)getStorage();
		return strg.getParentGetter();
	}

	public TreeNode getCachedNode(long id) {
		return (TreeNode)super.getCachedNode(id);
	}

	/**
	 * Runs under the cache lock so the cached parent link can't change while it is read. A node
	 * that is not cached falls back to the parent getter, and a cached root yields null.
	 */
	public Long getParentId(long id) {
		getLock().lock();
		try {
			TreeNode cachedNode = getCachedNode(id);
			Long res;
			if(null == cachedNode){
				res = getParentGetter().getParentId(id);
			}else{
				TreeNode cachedParent = cachedNode.getCachedParent();
				res = cachedParent == null?null:cachedParent.getNodeId();
			}
			return res;
		} finally {
			getLock().unlock();
		}
	}
}
