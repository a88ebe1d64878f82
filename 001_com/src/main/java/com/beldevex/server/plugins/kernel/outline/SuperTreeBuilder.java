package com.beldevex.server.plugins.kernel.outline;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds the tree one db level at a time. Only nodes of the previous level, kept in m_lastParents,
 * can receive children.
 */
public class SuperTreeBuilder {

	public Map<Long, OlTree.OlTreeNode> getAllNodes() {
		return m_allNodes;
	}

	IDbRootChildDestiny m_childDestiny;
	OlTree m_tree = new OlTree();
	OlTree.OlTreeNode m_dbRoot;
	Map<Long, OlTree.OlTreeNode> m_lastParents;
	Map<Long, OlTree.OlTreeNode> m_allNodes = new HashMap<Long, OlTree.OlTreeNode>();

	public SuperTreeBuilder(OlRow dbRoot) {
		m_dbRoot = m_tree.getRootNode().add(dbRoot);
		m_lastParents = new HashMap<Long, OlTree.OlTreeNode>(); 
		m_lastParents.put(dbRoot.getId(), m_dbRoot);
		m_allNodes.put(dbRoot.getId(), m_dbRoot);
		// By default children of the db root are kept when a duplicate replaces them.
		m_childDestiny = new IDbRootChildDestiny() {
			
			@Override
			public boolean shouldBeDeleted(OlRow row) {
				return false;
			}
		};
	}

    /**
     * firstLevel rows become children of dbRoot and the only parents allowed for the next level.
     * dbRoot itself drops out of m_lastParents.
     */
    public SuperTreeBuilder(OlRow dbRoot, Set<OlRow> firstLevel) {
        this(dbRoot);
        Map<Long, OlTree.OlTreeNode> newLastParents = new HashMap<Long, OlTree.OlTreeNode>(); 
        for(OlRow row : firstLevel) {
            OlTree.OlTreeNode tn = m_dbRoot.add(row);
            newLastParents.put(row.getId(), tn);
        }
        m_lastParents = newLastParents;
        m_allNodes.putAll(m_lastParents);
    }
	
	public interface IDbRootChildDestiny{
		/**
		 * Should be used to filter first tree level, as it may include non-actual entries
		 * @param row
		 * @return true if row/node should be deleted
		 */
		boolean shouldBeDeleted(OlRow row);
	}

	/**
	 * The value applies to every root child alike.
	 */
	public void setDropRootChilds(final boolean value) {
		m_childDestiny = new IDbRootChildDestiny() {
			
			@Override
			public boolean shouldBeDeleted(OlRow row) {
				return value;
			}
		};
	}
	
	/**
	 * Clears the whole subtree from all three indexes, bottom-up. The node itself stays in its
	 * parent's child set, so the caller must remove it.
	 */
	public void deleteDuplicate(OlTree.OlTreeNode node, Map<Long, OlTree.OlTreeNode> newLastParents) {
		for(Iterator<OlTree.OlTreeNode> iter = node.getSuperChilds().iterator(); iter.hasNext();) {
			OlTree.OlTreeNode child = iter.next();
			deleteDuplicate(child, newLastParents);
			iter.remove();
		}
		m_allNodes.remove(node.getId());
		m_lastParents.remove(node.getId());
		newLastParents.remove(node.getId());
	}

	/**
	 * Decides whether a row whose id already has a node in the tree should be skipped
	 * @return true if the existing node is kept and the row is ignored
	 */
	boolean shouldIgnoreDiplicate(OlRow row, boolean isExternal, OlTree.OlTreeNode enode, OlTree.OlTreeNode parent) {
		// Checks run in order. The final ancestor walk keeps a row from being added below itself,
		// which would form a cycle.
		if(enode.isRootChild())
			return true;
		if(!isExternal && enode.isExternal())
			return true;
		if(isExternal && enode.isExternal())
			return true;
		if(!isExternal && !enode.isExternal() && enode.getParent() != m_dbRoot)
			return true;
		boolean inParents = false;
		for(OlTree.OlTreeNode cur = parent; null != cur; cur=cur.getParent()) {
			if(cur.getId().equals(row.getId())) {
				inParents = true;
				break;
			}
		}
		if(inParents)
			return true;
		return false;
	}
	
	/**
	 * Adds a row under its super task if that task is in the last level, else under its parent. A
	 * row matching neither is dropped.
	 */
	public void addDbLevel(Set<OlRow> rows) {
		Map<Long, OlTree.OlTreeNode> newLastParents = new HashMap<Long, OlTree.OlTreeNode>(rows.size());
		for(OlRow row: rows) {
			OlTree.OlTreeNode enode = m_allNodes.get(row.getId());
			
			OlTree.OlTreeNode parent = null;
			boolean isExternal = false;
			// A super task id of 0 means none. An external link wins over the parent link only
			// when the super task is in the last level.
			if(0L != row.getSuperTaskId()) {
				parent = m_lastParents.get(row.getSuperTaskId());
				isExternal = true;
			}
			if(null == parent){ 
				parent = m_lastParents.get(row.getParentId());
				isExternal = false;
			}
			if(null == parent) {
				//no parent among the last level, skip the row
				continue;
			}

			if(null != enode) {
				//a node with this id is already in the tree

				//check if it's dublicate
				if(shouldIgnoreDiplicate(row, isExternal, enode, parent)) {
					continue;
				}
				
				//internal row while the existing internal node hangs under the db root
				if(!isExternal && !enode.isExternal() && enode.getParent() == m_dbRoot) {
					deleteDuplicate(enode, newLastParents);
					if(m_childDestiny.shouldBeDeleted(enode.getRow())) {
						enode.getParent().getSuperChilds().remove(enode);
					}						
				}
				//external row while the existing node is internal
				if(isExternal && !enode.isExternal()) {
					deleteDuplicate(enode, newLastParents);
					if(enode.getParent() != m_dbRoot) {
						enode.getParent().getSuperChilds().remove(enode);
					} else if (m_childDestiny.shouldBeDeleted(enode.getRow())) {
						enode.getParent().getSuperChilds().remove(enode);
					}						
				}
			}
			
			// Any existing node that was not ignored gets a new node here, under the chosen
			// parent.
			OlTree.OlTreeNode tn = parent.add(row);
			newLastParents.put(row.getId(), tn);
		}
		// Replaces rather than merges, so only this level's nodes can parent the next call.
		m_lastParents = newLastParents;
		m_allNodes.putAll(newLastParents);
	}

	/**
	 * @return ids of the nodes added by the last level
	 */
	public Collection<Long> getLastParents() {
		// A keySet view of the current map. The next addDbLevel replaces the map, so the view does
		// not follow it.
		return m_lastParents.keySet();
	}

	public OlTree getTree() {
		return m_tree;
	}

}
