package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;

/**
 * Answer of login: session id, user and server name.
 */
public class MLoginResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_sessionId;
	private Long m_userId;
	private String m_userName;
	private String m_serverName;

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}

	public Long getUserId() {
		return m_userId;
	}

	public void setUserId(Long userId) {
		m_userId = userId;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		m_userName = userName;
	}

	public String getServerName() {
		return m_serverName;
	}

	public void setServerName(String serverName) {
		m_serverName = serverName;
	}

}
