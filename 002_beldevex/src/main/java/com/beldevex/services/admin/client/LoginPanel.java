/*
 * Shows the admin login form and sends the typed password over RPC to fetch InstallationProps. On
 * success the owning AdminForm swaps this panel for the settings view; on failure a message
 * appears in the bottom row. When the page URL contains skip=1, attaching the panel submits an
 * empty password automatically.
 */
package com.beldevex.services.admin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.beldevex.services.admservlet.intf.AdminService;
import com.beldevex.services.admservlet.intf.AdminServiceAsync;
import com.beldevex.services.admservlet.intf.AuthException;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class LoginPanel extends Grid {

	private PasswordTextBox m_password;
	private AdminForm m_admin;
	private HTML m_error;
	private Button m_login;

	public LoginPanel(AdminForm adminForm) {
		// Five rows, one column: logo, caption, password field, login button and error text.
		super(5,1);
		m_admin = adminForm;
		setCellPadding(8);
		setCellSpacing(0);
		setSize("300px", "200px");
		setStyleName("loginpanel");
		setWidget(0,0, new Image("pklogo.png"));
		getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		setWidget(1,0, new HTML("&copy;Beldevex Project Kaiser&trade; Admin"));
		getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
		
		// Center panel
		getCellFormatter().setHorizontalAlignment(2, 0, HasHorizontalAlignment.ALIGN_CENTER);
		FlexTable flexTable = new FlexTable();
		flexTable.setCellPadding(8);
		flexTable.setCellSpacing(0);
		flexTable.setWidget(0, 0, new HTML("<b>Admin Password:</b>"));
		flexTable.setWidget(0, 1, m_password = new PasswordTextBox());
		KeyPressHandler keyPressHandler = new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				if((event.getNativeEvent().getKeyCode() == 13))
					submit();
			}
		};
		m_password.addKeyPressHandler(keyPressHandler);
		setWidget(2, 0, flexTable);
		
		// Login button
		getCellFormatter().setHorizontalAlignment(3, 0, HasHorizontalAlignment.ALIGN_CENTER);
		setWidget(3, 0, m_login = new Button("Login", new ClickHandler() {
			public void onClick(ClickEvent event) {
				submit();
			}
		}));
		
		// Error message
		getCellFormatter().setHorizontalAlignment(4, 0, HasHorizontalAlignment.ALIGN_CENTER);
		setWidget(4, 0, m_error = new HTML(""));
		}
	
	/**
	 * Matches skip=1 anywhere in the full href, including the path or fragment.
	 */
	public static boolean shouldSkipLogin() {
		String location = getCurrentLocation();
		return location.indexOf("skip=1") != -1;
	}

	public static native String getCurrentLocation() /*-{
		return $wnd.location.href;
	}-*/;

	/**
	 * Clicking before disabling matters, because a disabled button dispatches no clicks. The click
	 * runs the handler, which calls submit with empty text.
	 */
	protected void onAttach() {
		super.onAttach();
		m_password.setFocus(true);
		if(shouldSkipLogin()){
			m_password.setText("");
			m_login.click();
			m_login.setEnabled(false);
		}
		else
			m_login.setEnabled(true);
	}

	protected void submit() {
		// A fresh proxy is created for each submit and aimed at the adm path under the module base
		// URL.
		AdminServiceAsync service = (AdminServiceAsync) GWT.create(AdminService.class);
		ServiceDefTarget target = (ServiceDefTarget) service;
		target.setServiceEntryPoint(GWT.getModuleBaseURL() + "adm");
		// Captured before the call so onSuccess passes on the password that was actually sent,
		// even if the box is edited meanwhile.
		final String password = m_password.getText();
		AsyncCallback<InstallationProps> loginCallback = new AsyncCallback<InstallationProps>() {

			public void onSuccess(InstallationProps installProps) {
				m_admin.logon(password, installProps);
			}

			// Only an AuthException clears the field; other errors keep the text and show the
			// exception message.
			public void onFailure(Throwable caught) {
				if ( caught instanceof AuthException ) {
					m_error.setText("Incorrect password");
					m_password.setText("");
				}
				else {
					m_error.setText("Error: " + caught.getMessage());
				}
			}};	
		service.getInstallationProps(m_password.getText(), loginCallback);
	}
}
