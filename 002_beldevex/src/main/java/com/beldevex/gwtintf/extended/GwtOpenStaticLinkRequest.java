/*
 * Holds the client's request to open a file through a static link within a session. It extends
 * GwtSessionRequest and adds a file id, optional extra field names and a reopen flag.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtOpenStaticLinkRequest extends GwtSessionRequest {
	
	/**
	 * Boxed, so it is null until set; the extra-fields array is null by default as well.
	 */
	private Long m_fileId;
	private String[] m_extraFields;
	private boolean m_reopenSession;
	
	public String[] getExtraFields() {
		return m_extraFields;
	}

	public void setExtraFields(String[] extraFields) {
		this.m_extraFields = extraFields;
	}

	public Long getFileId() {
		return m_fileId;
	}

	public void setFileId(Long fileId) {
		this.m_fileId = fileId;
	}

	public boolean isReopenSession() {
		return m_reopenSession;
	}

	public void setReopenSession(boolean reopenSession) {
		this.m_reopenSession = reopenSession;
	}

}
