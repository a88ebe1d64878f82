/*
 * Lets an observer learn which page the wizard has just activated.
 */
package com.beldevex.services.admin2.client.wizard;

public interface WizardEventsListener {
	void pageActivated(WizardPage page);
}
