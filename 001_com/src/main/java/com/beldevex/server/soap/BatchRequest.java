/*
 * Session request carrying an array of modification requests, which starts as an empty array.
 */
package com.beldevex.server.soap;

public class BatchRequest extends SessionRequest {
	ModificationRequest[]	m_requests = new ModificationRequest[0];
	
	public ModificationRequest[] getRequests() {
		return m_requests;
	}
	public void setRequests(ModificationRequest[] requests) {
		m_requests = requests;
	}
}
