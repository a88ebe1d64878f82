/*
 * Session request naming the backup file; the name is stored with no path or emptiness check.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtBackupDatabaseRequest extends GwtSessionRequest {
	String m_backupFileName;

	public String getBackupFileName() {
		return m_backupFileName;
	}

	public void setBackupFileName(String backupFileName) {
		m_backupFileName = backupFileName;
	}
	
	
}
