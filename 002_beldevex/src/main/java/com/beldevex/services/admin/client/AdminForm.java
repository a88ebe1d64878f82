/*
 * Switches the single child of this panel between a LoginPanel and a SettingsPanel and keeps the
 * admin password from the last successful logon. The constructor starts at the login view.
 */
package com.beldevex.services.admin.client;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class AdminForm extends SimplePanel {

	private String m_password = null;
	private Panel m_content = null;

	public AdminForm() {
		logout();
	}

	public void logon(String password, InstallationProps props) {
		m_password = password;
		// The old view must be detached first, because a SimplePanel holds only one widget.
		if( m_content != null ) {
			m_content.removeFromParent();
		}
		add(m_content = new SettingsPanel(this, props));
	}

	public void logout() {
		if( m_content != null )
			m_content.removeFromParent();
		
		m_password = null;
		add(m_content = new LoginPanel(this));
	}

	public String getPassword() {
		return m_password;
	}
}
