/*
 * Holds the modification responses of a batch, starting as an empty array.
 */
package com.beldevex.server.soap;

public class BatchResponse {
	ModificationResponse[] m_responses = new ModificationResponse[0];

	public ModificationResponse[] getResponses() {
		return m_responses;
	}

	public void setResponses(ModificationResponse[] responses) {
		m_responses = responses;
	}
}
