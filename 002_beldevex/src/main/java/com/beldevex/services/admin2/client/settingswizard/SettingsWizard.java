/*
 * Drives the setup wizard. It starts with only a loading page, and activating that page asks the
 * server for installation properties; the answer decides which pages follow. A missing database
 * gets the create, admin information and completion pages; one that needs an upgrade gets the
 * login, upgrade and upgrade-completed pages; otherwise only the completion page is added. The
 * shared listener reacts to each page activation: it passes the login password to the create or
 * upgrade page, relabels the button, and finally leaves the wizard through the redirect page.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.services.admin2.client.ServerIntf;
import com.beldevex.services.admin2.client.wizard.WizardEventsListener;
import com.beldevex.services.admin2.client.wizard.WizardForm;
import com.beldevex.services.admin2.client.wizard.WizardPage;
import com.beldevex.services.admservlet.intf.InstallationProps;

public class SettingsWizard extends WizardForm {

	LoadingWizardPage m_loadingPage;
	LoginWizardPage m_loginPage;
	CreateDatabaseWizardPage m_createDbPage;
	DBCreatedWizardPage m_completedPage;
	UpgradeDatabaseWizardPage m_upgradeDbPage;
	UpgradeCompletedWizardPage m_upgradeCompleted;
	AdminInformationPage m_adminInfoPage;	
	RedirectWizardPage m_redirect;
	
	AdminEnv m_state;
	
	public AdminEnv getState () {
		return m_state;
	}
	
	public SettingsWizard () {
		m_state = new AdminEnv();
		// m_listener is a field initializer, so it is already assigned when the constructor body
		// runs and registers it.
		setListener(m_listener);
	
		addWizardPage(m_loadingPage = new LoadingWizardPage());
		
	}

	private WizardEventsListener m_listener = new WizardEventsListener() {
				
		@Override	
		public void pageActivated (WizardPage page) {
			if (page.equals(m_loadingPage)) 
				sendInitialRequest();
			else if (page.equals(m_createDbPage)) 
				m_createDbPage.setAdminPassword(m_loginPage.getAdminPassword());
			else if (page.equals(m_upgradeDbPage))
				m_upgradeDbPage.setAdminPassword(m_loginPage.getAdminPassword());
			else if (page.equals(m_completedPage)) 
				SettingsWizard.this.getButton().setText("Go!");
			else if (page.equals(m_upgradeCompleted))
				SettingsWizard.this.getButton().setText("Go!");
			else if (page.equals(m_redirect)) {
				// m_createDbPage is set only on the missing-database path, so only a fresh install
				// adds first=1 to the address it returns to.
				if (m_createDbPage != null)
					Window.open("../?first=1", "_self", null);
				else 
					Window.open("../", "_self", null);
			}
		}
	};
	
	
	private void sendInitialRequest () {
		AsyncCallback<InstallationProps> callback = 
			new AsyncCallback<InstallationProps>() {
				
				@Override
				public void onFailure (Throwable e) {
					// Any failure of the initial request replaces the normal flow with an error
					// page, which is added and activated directly.
					ErrorWizardPage p = new ErrorWizardPage();
					p.setError(e);
					addWizardPage(p);
					SettingsWizard.this.setActivePage(p);
				}
	
				@Override
				public void onSuccess(InstallationProps result) {
					// Created on every success path, even when it is never added, so activating
					// the create page can still read a password from it.
					m_loginPage = new LoginWizardPage(new KeyPressHandler(){
	
						@Override
						public void onKeyPress(KeyPressEvent event) {
							if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER)
								SettingsWizard.this.next();
						}});
					
					WizardPage first;
					if (!result.isDatabaseExists()) {
						addWizardPage(m_createDbPage = new CreateDatabaseWizardPage(result));
						addWizardPage(m_adminInfoPage = new AdminInformationPage(result));
						addWizardPage(m_completedPage = new DBCreatedWizardPage());
						first = m_createDbPage;
					} else {
						if (result.isUpgradeNeeded()) {
							addWizardPage(m_loginPage);
							addWizardPage(m_upgradeDbPage = new UpgradeDatabaseWizardPage());
							addWizardPage(m_upgradeCompleted = new UpgradeCompletedWizardPage());
							first = m_loginPage;
						} else  { 
							addWizardPage(m_completedPage = new DBCreatedWizardPage());
							first = m_completedPage;
						}
					}
					// Always added last and before the first page is activated, so Next stays
					// enabled on the final page of any path and moving past it leaves the wizard.
					addWizardPage(m_redirect = new RedirectWizardPage());
					SettingsWizard.this.setActivePage(first);
				}
		};
		ServerIntf.getService().getInstallationPropsNew(callback);
	}
	
	
	@Override
	protected boolean shouldSkipPage (WizardPage page) {
		// A restored state drops the admin information page from the create-database path; this
		// override skips no other page.
		if (m_state.isRestored() && page == m_adminInfoPage)
			return true;
			
		return false;
	}

}
