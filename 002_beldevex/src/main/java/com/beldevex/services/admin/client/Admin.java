package com.beldevex.services.admin.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

public class Admin implements EntryPoint {

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		// The host page must contain an element with id "slot1"; the whole admin UI is added to
		// it.
		RootPanel.get("slot1").add(new AdminForm()); 
	}
}
