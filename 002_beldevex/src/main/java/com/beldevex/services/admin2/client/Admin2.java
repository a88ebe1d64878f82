/*
 * Starts the settings wizard page by placing the wizard and its previous and next buttons into
 * host-page elements with ids "mainwindow", "prevbutton" and "nextbutton", which must exist.
 */
package com.beldevex.services.admin2.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.beldevex.services.admin2.client.settingswizard.SettingsWizard;
import com.beldevex.services.admin2.client.wizard.NextButton;
import com.beldevex.services.admin2.client.wizard.PrevButton;
import com.beldevex.services.admin2.client.wizard.WizardForm;

public class Admin2 implements EntryPoint {

	WizardForm m_wizard = new SettingsWizard();
	NextButton m_next = new NextButton();
	PrevButton m_prev = new PrevButton();

	public void onModuleLoad() {


		// Any exception that escapes GWT event code is reported to the user as an alert.
		GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
			public void onUncaughtException(Throwable e) {
				Window.alert(e.toString());			
			}
		});
		
		// Clears "mainwindow" before adding the wizard so that only the wizard remains there.
		RootPanel.get("mainwindow").clear();
		RootPanel.get("mainwindow").add(m_wizard);
		
		RootPanel.get("prevbutton").add(m_prev);
		RootPanel.get("nextbutton").add(m_next);
		
		// The buttons are placed on the page before they are handed to the wizard.
		m_wizard.setNextButton(m_next);
		m_wizard.setPrevButton(m_prev);
	}
}
