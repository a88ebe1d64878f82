/*
 * Placeholder wizard page showing only a styled Loading... header, wrapped the same way as the
 * other pages.
 */
package com.beldevex.services.admin2.client.settingswizard;

import com.google.gwt.user.client.ui.HTML;
import com.beldevex.services.admin2.client.wizard.WizardPage;

public class LoadingWizardPage extends WizardPage {
    public LoadingWizardPage() {
        HTML html = new HTML("Loading...");
        html.setStyleName("formhdr");
        initWidget(wrapWidget(html));
        
    }
}
