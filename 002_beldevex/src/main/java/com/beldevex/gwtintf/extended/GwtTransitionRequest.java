/*
 * Describes a transition on a file within a session. It names the target by transition key and new
 * status key, and can attach an optional comment, a new assignee and logged time. It also carries
 * an application base URL the server may use. Object fields are null until set, and the minute
 * count defaults to 0.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtCLOBValue;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtTransitionRequest extends GwtSessionRequest {

	private Long m_fileId;
	private String m_newStatusKey;
	/**
	 * GwtCLOBValue wraps the comment text; null means no comment is attached.
	 */
	private GwtCLOBValue m_comment;
	/**
	 * Boxed so null can mean the assignee stays as it is, which a primitive long could not tell
	 * apart from id 0.
	 */
	private Long m_newAssigneeId;
	/**
	 * Minutes as an int, 0 when no time is logged; the matching date below is a free-form String
	 * whose format this class does not check.
	 */
	private int m_timeSpentMin;
	private String m_timeSpentDate;
	private String m_transitionKey;
	private String m_appBaseUrl;

	
	public String getTimeSpentDate() {
		return m_timeSpentDate;
	}

	public void setTimeSpentDate(String timeSpent) {
		this.m_timeSpentDate = timeSpent;
	}

	public int getTimeSpentMin() {
		return m_timeSpentMin;
	}

	public void setTimeSpentMin(int timeSpent) {
		this.m_timeSpentMin = timeSpent;
	}

	public Long getNewAssigneeId() {
		return m_newAssigneeId;
	}

	public void setNewAssigneeId(Long newAssigneeId) {
		this.m_newAssigneeId = newAssigneeId;
	}

	public String getTransitionKey() {
		return m_transitionKey;
	}

	public void setTransitionKey(String transitionKey) {
		this.m_transitionKey = transitionKey;
	}

	public String getAppBaseUrl() {
		return m_appBaseUrl;
	}

	public void setAppBaseUrl(String appBaseUrl) {
		this.m_appBaseUrl = appBaseUrl;
	}

	public Long getFileId() {
		return m_fileId;
	}

	public void setFileId(Long fileId) {
		this.m_fileId = fileId;
	}

	public String getNewStatusKey() {
		return m_newStatusKey;
	}

	public void setNewStatusKey(String newStatusKey) {
		this.m_newStatusKey = newStatusKey;
	}

	public GwtCLOBValue getComment() {
		return m_comment;
	}

	public void setComment(GwtCLOBValue comment) {
		this.m_comment = comment;
	}

}
