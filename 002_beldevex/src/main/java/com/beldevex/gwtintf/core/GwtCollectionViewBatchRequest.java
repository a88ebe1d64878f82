/*
 * Session request grouping collection view requests with a maximum execution time in milliseconds.
 * The list starts empty and the time starts at 0 until they are set.
 */
package com.beldevex.gwtintf.core;

import java.util.ArrayList;
import java.util.List;

public class GwtCollectionViewBatchRequest   extends GwtSessionRequest
{
	private List<GwtCollectionViewRequest> m_requests = new ArrayList<GwtCollectionViewRequest>();
	private long m_maxExecutionTimeMs;

	public long getMaxExecutionTimeMs() 
	{
		return m_maxExecutionTimeMs;
	}

	public void setMaxExecutionTimeMs(long maxExecutionTimeMs) 
	{
		m_maxExecutionTimeMs = maxExecutionTimeMs;
	}

	public List<GwtCollectionViewRequest> getRequests() 
	{
		return m_requests;
	}

	public void setRequests(List<GwtCollectionViewRequest> requests) 
	{
		m_requests = requests;
	}
	
	
}
