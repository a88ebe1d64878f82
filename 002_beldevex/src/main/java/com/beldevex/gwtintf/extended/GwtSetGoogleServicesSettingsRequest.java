/*
 * Sends a GoogleServicesSettings object within a session so the server can store it.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.cfg.client.GoogleServicesSettings;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtSetGoogleServicesSettingsRequest extends GwtSessionRequest {

	/**
	 * Package-private and null until setSettings is called.
	 */
	GoogleServicesSettings m_settings;
	public GoogleServicesSettings getSettings() {
		return m_settings;
	}
	public void setSettings(GoogleServicesSettings settings) {
		this.m_settings = settings;
	}

}
