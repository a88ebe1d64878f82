/*
 * Sends the assistant items to add to and remove from one file within a session. Both lists and
 * the file id are package-private and null until set, so the server must handle a missing list.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

import java.util.List;

public class GwtUpdateAssistantsRequest extends GwtSessionRequest {

	/**
	 * Identifies the file whose assistants change; boxed, so it may be null.
	 */
	Long m_fileId;
	List<AssistantItem> m_addedItems;
	List<AssistantItem> m_removedItems;


	public Long getFileId() {
		return m_fileId;
	}

	public void setFileId(Long fileId) {
		m_fileId = fileId;
	}

	public List<AssistantItem> getRemovedItems() {
		return m_removedItems;
	}

	public void setRemovedItems(List<AssistantItem> removedItems) {
		this.m_removedItems = removedItems;
	}

	public List<AssistantItem> getAddedItems() {
		return m_addedItems;
	}

	public void setAddedItems(List<AssistantItem> addedItems) {
		this.m_addedItems = addedItems;
	}
}
