/*
 * Holder for one walked file: its id, the type of the collection it sits in, and the id that
 * collection belongs to.
 */
package com.beldevex.server.plugins.kernel.flatviews;

public class TreeWalkerItem {
	protected long m_id;
	protected long m_filetypeId;
	protected long m_parentId;
	
	public long getFiletypeId() {
		return m_filetypeId;
	}
	
	public void setFiletypeId(long filetypeId) {
		this.m_filetypeId = filetypeId;
	}
	
	public long getId() {
		return m_id;
	}
	
	public void setId(long id) {
		this.m_id = id;
	}

	public long getParentId() {
		return m_parentId;
	}

	public void setParentId(long parentId) {
		this.m_parentId = parentId;
	}
}
