/*
 * A paged list request that also carries a parent id and a group id; both stay zero until they are
 * set.
 */
package com.beldevex.gwtintf.core;

public class GwtGetMembershipRequest extends GwtLongListRequest{
	protected long m_parentId;
	protected long m_groupId;
	
	public long getGroupId() {
		return m_groupId;
	}

	public void setGroupId(long groupId) {
		m_groupId = groupId;
	}

	public long getParentId() {
		return m_parentId;
	}

	public void setParentId(long parentId) {
		m_parentId = parentId;
	}
	
}
