package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * A temporary id the client gives a file to be inserted (e.g. "new:1"); the response maps it to
 * the server id.
 */
public class ClientId implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_clientId;

	public ClientId() {
	}

	public String getClientId() {
		return m_clientId;
	}

	public void setClientId(String clientId) {
		m_clientId = clientId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ClientId && (null == m_clientId ? null == ((ClientId) o).m_clientId : m_clientId.equals(((ClientId) o).m_clientId));
	}

	@Override
	public int hashCode() {
		return null == m_clientId ? 0 : m_clientId.hashCode();
	}

	@Override
	public String toString() {
		return m_clientId;
	}
}
