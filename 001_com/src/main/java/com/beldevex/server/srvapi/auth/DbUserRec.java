/*
 * Mutable record of a user stored in the local database: salt, hash, email, enabled flag, name,
 * authenticator id and database id. The id stays null until it is set, and isPersist uses that to
 * tell a stored record from a new one.
 */
package com.beldevex.server.srvapi.auth;

public class DbUserRec {
	protected String m_salt;
	protected String m_hash;
	protected String m_email; // redundant, stored in user->TCUser, via filesystem
	protected boolean m_enabled;

	//		@configurable
	protected String m_name;

	// id of some T_AUTHENTICATORS.id, 1 for the "local db" one
	protected long m_authenticator;
	/**
	 * Boxed so that null can mean not yet saved. setId takes a primitive, so once an id is set,
	 * this class offers no way to clear it.
	 */
	protected Long m_id;

	@Override
	public String toString() {
		// The output includes the salt and hash values, not only the identifying fields.
		return "DbUserRec [m_salt=" + m_salt + ", m_hash=" + m_hash + ", m_email=" + m_email
				+ ", m_enabled=" + m_enabled + ", m_name=" + m_name + ", m_authenticator="
				+ m_authenticator + ", m_id=" + m_id + "]";
	}

	public long getAuthenticator() {
		return m_authenticator;
	}

	public String getSalt() {
		return m_salt;
	}

	public String getEmail() {
		return m_email;
	}

	public String getHash() {
		return m_hash;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public String getName() {
		return m_name;
	}

	public void setAuthenticator(long authority){
		m_authenticator = authority;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public void setHash(String hash) {
		m_hash = hash;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void setSalt(String salt) {
		m_salt = salt;
	}

	public Long getId() {
		return m_id;
	}

	/**
	 * Once this is called, isPersist returns true.
	 */
	public void setId(long id) {
		m_id = id;
	}

	public boolean isPersist(){
		return null != m_id;
	}
}
