package com.beldevex.services.admin2.client.wizard;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.beldevex.services.admin2.client.HTMLUtils;

/**
 * This simple class can be used as progress bar and
 * progress message.
 * It's used by WizardForm to show progress during async validation
 */
public class ProgressPanel extends SimplePanel {
	/**
	 * Constructor
	 * @param message progress bar caption
	 */
	public ProgressPanel(String message) {
		// Fills its parent so the spinner and text are centred in the wizard content area.
		setSize("100%", "100%");
		
		HorizontalPanel panel = new HorizontalPanel();
		panel.setSize("100%", "100%");
		panel.setStyleName("progresspopup");
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		// The caller's message is HTML-encoded, so markup in it shows as literal text. The
		// surrounding markup is fixed.
		panel.add(new HTML(
				"<img src=\"img/progress.gif\" /><br />" + 
				"<div class=\"formhdr padding20\">Please wait...</div>" +
				"<div class=\"formhdr2\">" + HTMLUtils.encodeHTML(message) + "</div>"));

		setWidget(panel);
	}
}
