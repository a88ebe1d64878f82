/*
 * Defines lookup of tree nodes by id, where each node holds its id, a parent link and a string
 * that stays null until setData is called.
 */
package com.beldevex.server.plugins.kernel.filesystem.path;

public interface INodeGetter {
	static public class Node{
		private long m_id;
		private Node m_parent;
		private String m_data;
		public Node(long id, Node parent) {
			m_id = id;
			m_parent = parent;
		}
		public long getId() {
			return m_id;
		}
		public Node getParent() {
			return m_parent;
		}
		public String getData() {
			return m_data;
		}
		public void setData(String v) {
			m_data = v;
		}
	}
	
	Node getNode(long id);
}
