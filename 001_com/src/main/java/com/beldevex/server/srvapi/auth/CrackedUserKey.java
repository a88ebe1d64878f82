/*
 * Splits a user key at its first '@' into a trimmed user part and a trimmed domain part, and can
 * rebuild the full key from them.
 */
package com.beldevex.server.srvapi.auth;

public class CrackedUserKey {
	private String m_user;
	private String m_domain;

	// TODO: make it configurable
	static public final char EMAIL_SEPARATOR = '@';

	/**
	 * Trims again, which matters for the no-separator path, where the key arrives untrimmed.
	 */
	void init(String user, String domain){
		m_user = user.trim();
		m_domain = domain.trim();
	}

	/**
	 * Null gives two empty parts, and a key without '@' is all user part. For example, ' bob@ex '
	 * gives 'bob' and 'ex'.
	 */
	public CrackedUserKey(String key){
		if(null == key){
			init("", "");
			return;
		}
		int sepIdx = key.indexOf(EMAIL_SEPARATOR);
		if(sepIdx < 0){
			init(key, "");
			return;
		}
		init(key.substring(0, sepIdx).trim(), key.substring(sepIdx+1).trim());
	}

	public String getUserPart(){
		return m_user;
	}

	public String getDomainPart(){
		return m_domain;
	}

	public boolean hasDomain(){
		return m_domain.length() > 0;
	}

	/**
	 * The separator is left out when the domain is empty, so 'bob@' rebuilds as 'bob'.
	 */
	public String getFullKey(){
		if(!hasDomain())
			return getUserPart();
		return getUserPart()+EMAIL_SEPARATOR+getDomainPart();
	}

	@Override
	public String toString() {
		return getFullKey();
	}
}
