/*
 * Static last page of the upgrade path, confirming that the database was upgraded; SettingsWizard
 * relabels the button "Go!" when this page becomes active, which matches the text shown here.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.beldevex.services.admin2.client.wizard.WizardPage;

public class UpgradeCompletedWizardPage extends WizardPage {
	public UpgradeCompletedWizardPage () {
		VerticalPanel v = new VerticalPanel();
		
		HTML hdr = new HTML("Database Upgraded");
		hdr.setStyleName("formhdr");
		hdr.addStyleName("padding20");
		v.add(hdr);
		
		HTML hdr2 = new HTML("Press \"Go!\" to start working with Project Kaiser.");
		hdr2.setStyleName("formhdr2");
		v.add(hdr2);
		
		initWidget(wrapWidget(v));
	}
}
