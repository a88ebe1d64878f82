/*
 * Sends an EvtaNixSettings object within a session so the server can apply it.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtSetPKSettingsRequest extends GwtSessionRequest {
	
	/**
	 * Package-private and null until setSettings is called.
	 */
	EvtaNixSettings m_settings;

	public EvtaNixSettings getSettings() {
		return m_settings;
	}

	public void setSettings(EvtaNixSettings settings) {
		this.m_settings = settings;
	}

}
