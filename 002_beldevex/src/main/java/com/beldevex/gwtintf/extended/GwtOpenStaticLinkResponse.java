/*
 * Carries the server's reply to a static-link open. It extends GwtBasicResponse and nests a full
 * GwtOpenSessionResponse, so one round trip can deliver both the session setup and the target's
 * placement: parent, project, section and file type. It also carries an active flag, a
 * subscription flag, an optional comment id and a GwtLongListResponse payload. Every object field
 * starts as null and every boolean as false, so a client must handle each field being left unset.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtLongListResponse;

public class GwtOpenStaticLinkResponse extends GwtBasicResponse {
	/**
	 * Null unless the server fills it in, for example when the request asked to reopen the
	 * session; clients must check before reading session data from it.
	 */
	private GwtOpenSessionResponse m_sessionData;
	private GwtLongListResponse m_data;
	private Long m_parentId;
	private boolean m_active;
	private Long m_projectId;
	private String m_fileType;
	private String m_section;
	private boolean m_subscribed;
	/**
	 * Boxed so that null can stand for no specific comment.
	 */
	private Long m_commentId;
	
	public Long getCommentId() {
		return m_commentId;
	}

	public void setCommentId(Long commentId) {
		this.m_commentId = commentId;
	}

	public boolean isSubscribed() {
		return m_subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.m_subscribed = subscribed;
	}

	public GwtLongListResponse getData() {
		return m_data;
	}

	public void setSection(String section) {
		m_section = section;
	}
	
	public String getSection() {
		return m_section;
	}
	
	public void setProjectId(Long projectId) {
		m_projectId = projectId;
	}
	
	public Long getProjectId() {
		return m_projectId;
	}
	
	public void setParentId(Long parentId) {
		m_parentId = parentId;
	}
	
	public Long getParentId() {
		return m_parentId;
	}

	public void setFileType(String fileType) {
		m_fileType = fileType;
	}
	
	public String getFileType() {
		return m_fileType;
	}
	
	public void setActive(boolean isActive) {
		m_active = isActive;
	}
	
	public boolean isActive() {
		return m_active;
	}

	public void setData(GwtLongListResponse data) {
		this.m_data = data;
	}

	public GwtOpenSessionResponse getSessionData() {
		return m_sessionData;
	}

	public void setSessionData(GwtOpenSessionResponse sessionData) {
		this.m_sessionData = sessionData;
	}
}
