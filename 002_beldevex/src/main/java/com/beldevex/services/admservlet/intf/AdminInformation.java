package com.beldevex.services.admservlet.intf;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The password and e-mail of the Admin account, as entered in the setup wizard.
 */
public class AdminInformation implements IsSerializable {
	private String m_email;
	private String m_password;

	public String getEmail() {
		return m_email;
	}
	public void setEmail(String email) {
		m_email = email;
	}
	public String getPassword() {
		return m_password;
	}
	public void setPassword(String password) {
		m_password = password;
	}
}
