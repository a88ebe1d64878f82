/*
 * Serializable data holder the admin service returns to describe the installation: default data
 * path, backup folder, whether the database exists or needs an upgrade, and the notification
 * settings. It has plain getters and setters, with one normalisation.
 */
package com.beldevex.services.admservlet.intf;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.cfg.client.EvtaNixSettings;

public class InstallationProps implements IsSerializable {
	private String m_defaultDataPath;
	private String m_backupFolder;
	private boolean m_databaseExists;
	private boolean m_upgradeNeeded;
	private EvtaNixSettings m_settings;
	public String getBackupFolder() {
		return m_backupFolder;
	}
	public void setBackupFolder(String backupFolder) {
		m_backupFolder = backupFolder;
	}
	public String getDefaultDataPath() {
		return m_defaultDataPath;
	}
	/**
	 * Null is stored as an empty string, so once this setter has run the getter never returns
	 * null; before any call the field is still null.
	 */
	public void setDefaultDataPath(String defaultDataPath) {
		m_defaultDataPath = defaultDataPath;
		if (m_defaultDataPath==null){
			m_defaultDataPath = "";
		}
	}
	public boolean isDatabaseExists() {
		return m_databaseExists;
	}
	public void setDatabaseExists(boolean databaseExists) {
		m_databaseExists = databaseExists;
	}
	public boolean isUpgradeNeeded() {
		return m_upgradeNeeded;
	}
	public void setUpgradeNeeded(boolean needUpgrade) {
		m_upgradeNeeded = needUpgrade;
	}
	public void setNotificationSettings(EvtaNixSettings settings) {
		m_settings = settings;
	}
	public EvtaNixSettings getNotificationSettings() {
		return m_settings;
	}
	
}
