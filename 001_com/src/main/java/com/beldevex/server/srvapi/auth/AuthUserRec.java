/*
 * Immutable holder of a user's email and display name; toString prints both raw field values.
 */
package com.beldevex.server.srvapi.auth;

public class AuthUserRec {
	private final String m_email;
	private final String m_displayName;

	public AuthUserRec(String email, String displayName){
		m_email = email;
		m_displayName = displayName;
	}

	public String getEmail() { return m_email; }
	public String getDisplayName() { return m_displayName; }

	@Override
	public String toString() {
		return "AuthUserRec [m_email=" + m_email + ", m_displayName=" + m_displayName + "]";
	}
}
