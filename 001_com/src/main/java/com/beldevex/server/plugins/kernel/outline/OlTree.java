/*
 * Holds an outline as nodes wrapping OlRow values, hung below a synthetic root whose row id is the
 * NON_EXISTING reserved key. Nodes are equal when their row ids are equal, so a parent's child set
 * holds at most one node per id. iterateDepthFirst walks children before parents, and
 * depthFirstSet collects that visit order.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.beldevex.server.srvapi.SrvApiConsts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class OlTree {
	
	public static class OlTreeNode{
		
        /**
         * Hashes only the row id, consistent with equals.
         */
        @Override
        public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result
                                + ((getId() == null) ? 0 : getId().hashCode());
                return result;
        }

        @Override
        public boolean equals(Object obj) {
                if (this == obj)
                        return true;
                if (obj == null)
                        return false;
                if (getClass() != obj.getClass())
                        return false;
                OlTreeNode other = (OlTreeNode) obj;
                if (getId() == null) {
                        if (other.getId() != null)
                                return false;
                } else if (!getId().equals(other.getId()))
                        return false;
                return true;
        }

        @Override
		public String toString() {
        	if(null == m_row)
        		return "root";
			return m_row.toString();
		}

		OlTreeNode m_parent;
        public OlTreeNode getParent() {
                return m_parent;
        }
        public void setParent(OlTreeNode parent) {
                m_parent = parent;
        }

        public OlRow getRow() {
			return m_row;
		}

		final OlRow m_row;
		final Set<OlTreeNode> m_superchilds = new HashSet<OlTreeNode>();
		
	    public OlTreeNode(OlRow row) {
			m_row = row;
		}
		public Set<OlTreeNode> getSuperChilds() {
			return m_superchilds;
		}

		
		/**
		 * True only when the direct parent is the synthetic root, recognised by its NON_EXISTING
		 * id.
		 */
		boolean isRootChild(){
			if(null == m_parent)
				return false;
			Long ne = SrvApiConsts.ReservedKeys.NON_EXISTING.getKey();
			return ne.equals(m_parent.getId());
		}

		/**
		 * A node is external when its parent is the row's super task, meaning the parent id equals
		 * getSuperTaskId(); a node without a parent or a row is never external.
		 */
		boolean isExternal() {
			if(null == m_parent)
				return false;
			if(null == m_row)
				return false;
			if(m_parent.getId().equals(m_row.getSuperTaskId()))
				return true;
			return false;
		}

		public Set<OlRow> getRows() {
			Set<OlRow> res = new HashSet<OlRow>();
			for(OlTreeNode node : m_superchilds){
				res.add(node.getRow());
			}
			return res;
		}

		public OlTreeNode[] getNodes() {
			OlTreeNode[] res = new OlTreeNode[m_superchilds.size()];
			m_superchilds.toArray(res);
			return res;
		}

		/**
		 * If a child with the same id is already present, the set keeps the old one, yet the
		 * passed node still records this node as its parent.
		 */
		public OlTreeNode add(OlTreeNode tn) {
			m_superchilds.add(tn);
			tn.setParent(this);
			return tn;
		}
		
		public OlTreeNode add(OlRow r) {
			OlTreeNode tn = add(new OlTreeNode(r));
			tn.setParent(this);
			return tn;
		}
		
		public Long getId() {
			return m_row.getId();
		}
	}
	
	public interface IIteratorCallback{
		void processNode(OlTreeNode node);
	}
	
	final OlTreeNode m_rootNode = new OlTreeNode(new OlRow(SrvApiConsts.ReservedKeys.NON_EXISTING.getKey(),0L,0L,0, null));

	public OlTreeNode getRootNode() {
		return m_rootNode;
	}

	
	/**
	 * Children are processed before the node itself (post-order), and sibling order follows
	 * HashSet iteration. includeNode affects only the starting node, because every recursive call
	 * passes true.
	 */
	public void iterateDepthFirst(OlTreeNode node, IIteratorCallback cb, boolean includeNode) {
		for (Iterator<OlTreeNode> childs = node.m_superchilds.iterator(); childs.hasNext();) {
			iterateDepthFirst(childs.next(), cb, true);
		}
		if (includeNode) {
			cb.processNode(node);
		}
	}
	
	/**
	 * The LinkedHashSet keeps the post-order visit order, so leaves come before their ancestors.
	 */
	public Set<OlTreeNode> depthFirstSet(OlTreeNode node, boolean includeNode) {
		final Set<OlTreeNode> res = new LinkedHashSet<OlTreeNode>();
		
		iterateDepthFirst(node, new IIteratorCallback() {
			@Override
			public void processNode(OlTreeNode cb_node) {
				res.add(cb_node);
			}
		}, includeNode);
		
		return res;
	}
}
