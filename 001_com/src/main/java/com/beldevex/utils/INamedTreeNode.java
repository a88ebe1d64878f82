package com.beldevex.utils;

/**
 * A node of a named tree; its path is made of the local names from the root down.
 */
public interface INamedTreeNode {
	String getTreePath();

	public static class NamedTreeNode implements INamedTreeNode {
		private INamedTreeNode m_parent;
		private String m_localTreeNodeName;

		public NamedTreeNode() {
		}

		public INamedTreeNode getParent() {
			return m_parent;
		}

		public void setParent(INamedTreeNode parent) {
			m_parent = parent;
		}

		public String getLocalTreeNodeName() {
			return m_localTreeNodeName;
		}

		public void setLocalTreeNodeName(String name) {
			m_localTreeNodeName = name;
		}

		@Override
		public String getTreePath() {
			INamedTreeNode p = getParent();
			String local = getLocalTreeNodeName();
			if(null == p)
				return null == local ? "" : local;
			return p.getTreePath() + "/" + (null == local ? "" : local);
		}
	}
}
