/*
 * Upgrade confirmation page whose asynchronous validation runs the database upgrade itself. It
 * calls updateDatabase with the administrator password, then confirms completion by querying the
 * database configuration, polling every three seconds while the server reports that it is busy.
 * SettingsWizard must call setAdminPassword when the page is activated, before validation starts.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.cfg.client.PoolConfiguration;
import com.beldevex.services.admin2.client.ServerIntf;
import com.beldevex.services.admin2.client.wizard.AsyncValidationCallback;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.ServerBusyException;

public class UpgradeDatabaseWizardPage extends WizardPage {

	private String m_adminPassword;

	public UpgradeDatabaseWizardPage () {
		VerticalPanel v = new VerticalPanel();
		
		HTML hdr = new HTML("Upgrade Database");
		hdr.setStyleName("formhdr");
		hdr.addStyleName("padding20");
		v.add(hdr);
		
		HTML hdr2 = new HTML("Your Project Kaiser database is going to be upgraded.<br /" +
				">Press \"Next\" to continue. ");
		hdr2.setStyleName("formhdr2");
		v.add(hdr2);
		
		initWidget(wrapWidget(v));
	}
	
	@Override
	protected String getAsyncProgressMessage () { return "Database is being updated.\nIt may take few minutes."; } 

	@Override
	public ValidationType getValidationType () { return ValidationType.ASYNC; }
	
	@Override
	protected void beginAsyncValidation (final AsyncValidationCallback callback) {
		ServerIntf.getService().updateDatabase(m_adminPassword, new AsyncCallback<Void> () {

			@Override
			public void onFailure (Throwable caught) {
				// A busy server does not lead to another updateDatabase call: after 3000 ms the
				// page moves on to polling the configuration instead.
				if (caught instanceof ServerBusyException) {
					new Timer () {

						@Override
						public void run () {
							requestSettings(callback);
						}
						
					}.schedule(3000);
				} else {
					callback.onError(caught);
				}
			}

			@Override
			public void onSuccess (Void r) {
				requestSettings(callback);
			}
		});
	}

	/**
	 * Stores the password used by both updateDatabase and the configuration polls.
	 */
	public void setAdminPassword (String adminPassword) {
		m_adminPassword = adminPassword;
	}

	/**
	 * Validates true on the first successful configuration query. Each ServerBusyException
	 * reschedules this method after 3000 ms with the same callback, with no count of attempts, and
	 * any other error goes to onError.
	 */
	private void requestSettings (final AsyncValidationCallback callback) {
		ServerIntf.getService().queryDBConfiguration(m_adminPassword, new AsyncCallback<PoolConfiguration>() {
			
			@Override
			public void onSuccess (PoolConfiguration result) {
				callback.onValidated(true);
			}
		
			@Override
			public void onFailure (Throwable caught) {
				if (caught instanceof ServerBusyException) {
					new Timer () {

						@Override
						public void run () {
							requestSettings(callback);
						}
						
					}.schedule(3000);
				} else {
					callback.onError(caught);
				}
			}
		});
	}
}
