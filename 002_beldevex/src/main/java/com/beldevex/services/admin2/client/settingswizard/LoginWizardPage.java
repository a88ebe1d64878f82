/*
 * Shows a single password field as a wizard page and checks the typed password with the server
 * before the wizard may move on. Validation is asynchronous: beginAsyncValidation sends the text
 * to queryDBConfiguration and reports the outcome through the supplied callback. SettingsWizard
 * later reads the same text through getAdminPassword and hands it to the create or upgrade page.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.services.admin2.client.ServerIntf;
import com.beldevex.services.admin2.client.wizard.AsyncValidationCallback;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.AuthException;

public class LoginWizardPage extends WizardPage {

	private PasswordTextBox m_passField;
	public LoginWizardPage (KeyPressHandler keyPressHandler) {
		FlexTable flexTable = new FlexTable();
		
		HTML hdr = new HTML("Please enter Administrator password and press \"Next\" ");
		hdr.setStyleName("formhdr2");
		hdr.addStyleName("padding20");
		flexTable.setWidget(0, 0, hdr);
		flexTable.getFlexCellFormatter().setColSpan(0, 0, 2);
				
		HTML l = new HTML("Password:");
		l.setStyleName("formhdr");
		flexTable.setWidget(1, 0, l);
		
		m_passField = new PasswordTextBox();
		m_passField.setStyleName("textboxbig");
		// The owner's handler is attached here; SettingsWizard passes one that calls next on
		// Enter, so Enter acts like pressing Next.
		m_passField.addKeyPressHandler(keyPressHandler);
		flexTable.setWidget(1, 1, m_passField);
		
		initWidget(wrapWidget(flexTable));
	}

	public String getAdminPassword() {
		return m_passField.getText();
	}

	@Override
	public com.beldevex.services.admin2.client.wizard.WizardPage.ValidationType getValidationType() {
		return ValidationType.ASYNC;
	}

	
	@Override
	protected String getAsyncProgressMessage () { return "Authorization..."; }
	

	@Override
	protected void beginAsyncValidation (final AsyncValidationCallback callback) {
		// A successful configuration query is the password check; the returned PoolConfiguration
		// itself is not kept.
		ServerIntf.getService().queryDBConfiguration(m_passField.getText(),
			new AsyncCallback<PoolConfiguration>() {
				@Override
				public void onFailure (Throwable caught) {
					// Every failure first marks the page invalid; then an AuthException is shown
					// as an alert, and any other error is passed to onError.
					callback.onValidated(false);
					
					if (caught instanceof AuthException)
						Window.alert("Wrong password");
					else
						callback.onError(caught);
				}

				@Override
				public void onSuccess (PoolConfiguration p) {
					callback.onValidated(true);
				}
		});
	}

}
