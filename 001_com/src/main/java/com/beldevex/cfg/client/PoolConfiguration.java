/*
 * Base pool configuration shared by the own-pool and external-pool variants, holding the upgrade
 * flag and the folders for index, OLAP, blob and application data. Subclasses override isEmpty to
 * report whether they hold enough data to connect.
 */
package com.beldevex.cfg.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class PoolConfiguration implements IsSerializable {
	private static final long serialVersionUID = -3081002414994334617L;
	private boolean m_upgradeNeeded;
	private String m_lastServerError;
	private String m_indexFolder;
	private String m_olapFolder;
	private String m_blobFolder;
	private String m_appFolder;

	public String getAppFolder() {
		return m_appFolder;
	}

	public void setAppFolder(String appFolder) {
		m_appFolder = appFolder;
	}

	public boolean isUpgradeNeeded() {
		return m_upgradeNeeded;
	}

	public void setUpgradeNeeded(boolean upgradeNeeded) {
		m_upgradeNeeded = upgradeNeeded;
	}

	/**
	 * The base type holds no connection data, so it always reports empty; only subclasses can
	 * return false.
	 */
	public boolean isEmpty() {
		return true;
	}

	public String getBlobFolder() {
		return m_blobFolder;
	}

	public void setBlobFolder(String blobFolder) {
		m_blobFolder = blobFolder;
	}

	public String getIndexFolder() {
		return m_indexFolder;
	}

	public void setIndexFolder(String indexFolder) {
		m_indexFolder = indexFolder;
	}

	public String getOlapFolder() {
		return m_olapFolder;
	}

	public void setOlapFolder(String olapFolder) {
		m_olapFolder = olapFolder;
	}

	@Deprecated
	public String getLastServerError() {
		return m_lastServerError;
	}

	@Deprecated
	public void setLastServerError(String lastServerError) {
		m_lastServerError = lastServerError;
	}
}
