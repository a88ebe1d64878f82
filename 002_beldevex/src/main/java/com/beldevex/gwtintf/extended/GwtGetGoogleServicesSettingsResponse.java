/*
 * Response carrying one GoogleServicesSettings object. It is held in a package-visible field and
 * stays null until setSettings is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.cfg.client.GoogleServicesSettings;
import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetGoogleServicesSettingsResponse extends GwtBasicResponse {

	GoogleServicesSettings m_settings;

	public GoogleServicesSettings getSettings() {
		return m_settings;
	}

	public void setSettings(GoogleServicesSettings settings) {
		this.m_settings = settings;
	}
}
