/*
 * Holds the list of GwtLongListResponse results for a batch. It starts empty, and setResponses
 * stores the given list itself rather than a copy.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class GwtCollectionViewBatchResponse  implements IsSerializable
{
	private List<GwtLongListResponse> m_responses = new ArrayList<GwtLongListResponse>();

	public List<GwtLongListResponse> getResponses() 
	{
		return m_responses;
	}

	public void setResponses(List<GwtLongListResponse> responses) 
	{
		m_responses = responses;
	}
}
