package com.beldevex.server.soap;

import java.io.Serializable;

/**
 * A password hash and its salt.
 */
public class PwdSalt implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_pwd;
	private String m_salt;

	public String getPwd() {
		return m_pwd;
	}

	public void setPwd(String pwd) {
		m_pwd = pwd;
	}

	public String getSalt() {
		return m_salt;
	}

	public void setSalt(String salt) {
		m_salt = salt;
	}
}
