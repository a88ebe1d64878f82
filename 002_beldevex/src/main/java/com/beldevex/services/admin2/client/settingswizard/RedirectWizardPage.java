/*
 * Blank placeholder page; when it is activated, SettingsWizard navigates the browser away from the
 * wizard.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.ui.HTML;
import com.beldevex.services.admin2.client.wizard.WizardPage;

public class RedirectWizardPage extends WizardPage {

	public RedirectWizardPage() {
		super();
		initWidget(new HTML());
	}
	
}
