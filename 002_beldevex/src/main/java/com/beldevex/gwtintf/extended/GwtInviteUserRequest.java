/*
 * Session request carrying an invitation: recipient email, message subject and body, group and
 * project ids, an access level and a manager flag. Each field is set and read through plain
 * accessors with no checks.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtInviteUserRequest extends GwtSessionRequest{

	private String m_email;
	private String m_subject;
	private String m_body;
	/**
	 * Group and project ids are boxed Longs, so either can be null when not given, while the
	 * access level is a primitive int that defaults to 0.
	 */
	private Long m_groupId;
	private int m_accessLevel;
	private Long m_projectId;
	private boolean m_manager;

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		m_subject = subject;
	}

	public String getBody() {
		return m_body;
	}

	public void setBody(String body) {
		m_body = body;
	}

	public Long getGroupId() {
		return m_groupId;
	}

	public void setGroupId(Long groupId) {
		m_groupId = groupId;
	}

	public int getAccessLevel() {
		return m_accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		m_accessLevel = accessLevel;
	}

	public Long getProjectId() {
		return m_projectId;
	}

	public void setProjectId(Long projectId) {
		m_projectId = projectId;
	}

	public boolean isManager() {
		return m_manager;
	}

	public void setManager(boolean manager) {
		m_manager = manager;
	}
}
