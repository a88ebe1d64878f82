/*
 * Session request for chat messages under a parent id, carrying a last message id and an int
 * limit.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetChatMessagesRequest extends GwtSessionRequest {
	private Long m_parentId;
	private Long m_lastMessageId;
	/**
	 * Defaults to 0 if setLimit is not called; nothing here rejects zero or negative values.
	 */
	private int m_limit;

	public Long getParentId() {
		return m_parentId;
	}

	public void setParentId(Long parentId) {
		this.m_parentId = parentId;
	}

	public Long getLastMessageId() {
		return m_lastMessageId;
	}

	public void setLastMessageId(Long lastMessageId) {
		this.m_lastMessageId = lastMessageId;
	}

	public void setLimit(int limit) {
		this.m_limit = limit;
	}

	public int getLimit() {
		return m_limit;
	}
}
