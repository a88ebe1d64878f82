/*
 * Provides wizard-page defaults that subclasses can override: synchronous validation that always
 * passes, an empty progress message, an asynchronous check that reports success at once, and a
 * hidden Prev button. WizardForm sets the owning form through setWizardForm when the page is
 * added. It then calls these hooks from next() and setActivePage.
 */
package com.beldevex.services.admin2.client.wizard;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class WizardPage extends Composite {
	public enum ValidationType {
		SYNC,
		ASYNC
	}
	
	WizardForm m_wizardForm;
	
	public WizardForm getWizardForm() {
		return m_wizardForm;
	}
	
	public void setWizardForm(WizardForm wizardForm) {
		m_wizardForm = wizardForm;
	}
	
	public ValidationType getValidationType() {
		return ValidationType.SYNC;
	}
	
	protected boolean checkValid() {
		return true;
	}
	
	protected String getAsyncProgressMessage()
	{
		return "";
	}
	
	/**
	 * Used only when getValidationType returns ASYNC; this default calls back synchronously, so
	 * onValidated runs before this method returns.
	 */
	protected void beginAsyncValidation(final AsyncValidationCallback callback) {
		callback.onValidated(true);
	}
	
	protected Widget wrapWidget(Widget widget) {
		VerticalPanel panel = new VerticalPanel();
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		panel.setSize("100%", "100%");
		panel.add(widget);
		return panel;
	}
	
	public boolean isPrevVisible() {
		return false;
	}
}
