package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of responses: headers carry extra results.
 */
public class BasicResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> m_headers = new HashMap<String, Object>();

	public Map<String, Object> getHeaders() {
		return m_headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		m_headers = null == headers ? new HashMap<String, Object>() : headers;
	}
}
