/*
 * Copies the server's blob folder into the backup storage under one key and writes it back from
 * that key on restore. Each call resolves the folder path from IServerParameters at that moment.
 */
package com.beldevex.server.plugins.kernel.ext.br;

import com.beldevex.server.plugins.kernel.ep.br.IBackupStorage;
import com.beldevex.server.plugins.kernel.ep.br.IRestoreStorage;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestoreEntry;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.utils.ApiStack;

import java.io.File;

public class BackupRestoreBlobs extends PKEPBackupRestoreEntry {

	/**
	 * Storage key shared by backup and restore; changing it makes existing backups unreadable by
	 * restore.
	 */
	public static final String KEY_BLOBS = "blobs";

	public void backup(IBackupStorage stg) {
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		stg.writeFolder(KEY_BLOBS, new File(sp.getBlobFolder()));
	}

	public void restore(IRestoreStorage stg) {
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		stg.restoreFolder(KEY_BLOBS, new File(sp.getBlobFolder()));
	}

}
