package com.beldevex.server.soap;

import java.util.ArrayList;
import java.util.List;

/**
 * Several collection view requests made at once, within a time limit.
 */
public class CollectionViewBatchRequest extends SessionRequest {
	private static final long serialVersionUID = 1L;

	private List<CollectionViewRequest> m_requests = new ArrayList<CollectionViewRequest>();
	private long m_maxExecutionTimeMs = Long.MAX_VALUE;

	public List<CollectionViewRequest> getRequests() {
		return m_requests;
	}

	public void setRequests(List<CollectionViewRequest> requests) {
		m_requests = null == requests ? new ArrayList<CollectionViewRequest>() : requests;
	}

	public long getMaxExecutionTimeMs() {
		return m_maxExecutionTimeMs;
	}

	public void setMaxExecutionTimeMs(long maxExecutionTimeMs) {
		m_maxExecutionTimeMs = maxExecutionTimeMs;
	}
}
