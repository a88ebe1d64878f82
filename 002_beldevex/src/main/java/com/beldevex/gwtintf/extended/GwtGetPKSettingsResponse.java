/*
 * Response pairing an EvtaNixSettings object with a backup folder string; both fields are
 * package-private, so code in this package can reach them without the getters.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.cfg.client.EvtaNixSettings;
import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetPKSettingsResponse extends GwtBasicResponse{
	EvtaNixSettings m_settings;
	String m_backupFolder;

	public String getBackupFolder() {
		return m_backupFolder;
	}

	public void setBackupFolder(String backupFolder) {
		m_backupFolder = backupFolder;
	}

	public EvtaNixSettings getSettings() {
		return m_settings;
	}

	public void setSettings(EvtaNixSettings settings) {
		m_settings = settings;
	}	
}
