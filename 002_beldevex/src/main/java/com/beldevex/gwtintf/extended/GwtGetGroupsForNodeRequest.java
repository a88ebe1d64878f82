/*
 * Request for one file id with from and count ints. It holds its own session id because it extends
 * GwtBasicRequest rather than GwtSessionRequest.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicRequest;

public class GwtGetGroupsForNodeRequest extends GwtBasicRequest {


	String m_sessionId;
	/**
	 * A primitive long, so an unset id reads as 0 instead of null, unlike the boxed ids elsewhere.
	 */
	long m_fileId;
	int m_from;
	int m_count;
	
	public int getCount() {
		return m_count;
	}
	/**
	 * Setter parameters reuse the m_ field names, so this. is needed for the assignment to reach
	 * the field.
	 */
	public void setCount(int m_count) {
		this.m_count = m_count;
	}
	public long getFileId() {
		return m_fileId;
	}
	public void setFileId(long m_fileId) {
		this.m_fileId = m_fileId;
	}
	public int getFrom() {
		return m_from;
	}
	public void setFrom(int m_from) {
		this.m_from = m_from;
	}
	public String getSessionId() {
		return m_sessionId;
	}
	public void setSessionId(String sessionId) {
		this.m_sessionId = sessionId;
	}
	
	
	
	
}
