/*
 * Serializable pair of a private key name and an email address, held in package-visible fields and
 * exposed through plain getters and setters.
 */
package com.beldevex.cfg.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GoogleServicesSettings implements IsSerializable {
	String m_privateKeyName;
	String m_email;

	public String getPrivateKeyName() {
		return m_privateKeyName;
	}

	public void setPrivateKeyName(String privateKeyName) {
		m_privateKeyName = privateKeyName;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

}
