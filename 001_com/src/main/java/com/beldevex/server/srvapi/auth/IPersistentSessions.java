/*
 * Stores and queries sessions keyed by a session string. Each session carries its creation time
 * and owning user id, and the store can list one user's sessions and drop a single session by its
 * string.
 */
package com.beldevex.server.srvapi.auth;

import java.util.List;

public interface IPersistentSessions {
	
	
	/**
	 * Plain mutable bean; fields are package-private and are set through the setters.
	 */
	static public class Session {
		String 	m_session;	
		long 	m_creationTime;
		long userId;

		public long getCreationTime() {
			return m_creationTime;
		}
		public void setCreationTime(long creationTime) {
			m_creationTime = creationTime;
		}
		public String getSession() {
			return m_session;
		}
		public void setSession(String session) {
			m_session = session;
		}
		public long getUserId() {
			return userId;
		}
		public void setUserId(long userId) {
			this.userId = userId;
		}

	}

	void saveSession(Session keyRec);

	Session querySession(String key);

	List<Session> getUserSessions(long userId);
	void dropSession(String session);
	
}
