/*
 * Returns the assistant items the server actually added. The list starts empty, so the getter
 * gives an empty list rather than null when nothing was added.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.ArrayList;
import java.util.List;

public class GwtUpdateAssistantsResponse extends GwtBasicResponse {

	List<AssistantItem> m_addedItems = new ArrayList<AssistantItem>();
	public List<AssistantItem> getAddedItems() {
		return m_addedItems;
	}
	public void setAddedItems(List<AssistantItem> addedItems) {
		this.m_addedItems = addedItems;
	}

}
