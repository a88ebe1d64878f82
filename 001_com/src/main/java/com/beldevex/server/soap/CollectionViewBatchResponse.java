package com.beldevex.server.soap;

import java.util.ArrayList;
import java.util.List;

/**
 * The responses of a {@link CollectionViewBatchRequest}, in request order; null for requests not
 * run in time.
 */
public class CollectionViewBatchResponse extends BasicResponse {
	private static final long serialVersionUID = 1L;

	private List<LongListResponse> m_responses = new ArrayList<LongListResponse>();

	public List<LongListResponse> getResponses() {
		return m_responses;
	}

	public void setResponses(List<LongListResponse> responses) {
		m_responses = null == responses ? new ArrayList<LongListResponse>() : responses;
	}
}
