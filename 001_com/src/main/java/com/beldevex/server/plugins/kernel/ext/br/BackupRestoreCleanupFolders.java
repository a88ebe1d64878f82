/*
 * On restore, deletes the contents of the index and OLAP folders named by IServerParameters.
 * Backup saves only an empty data object, so this entry adds nothing but its presence to a backup.
 */
package com.beldevex.server.plugins.kernel.ext.br;

import com.beldevex.server.plugins.kernel.ep.br.IBackupStorage;
import com.beldevex.server.plugins.kernel.ep.br.IRestoreStorage;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestoreEntry;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IPropSerializabe;
import com.beldevex.utils.TFUtils;

import java.io.File;

/**
 * Cleans up folders before restore
 */
public class BackupRestoreCleanupFolders extends PKEPBackupRestoreEntry {
	
	public static class BackupRestoreCleanupFoldersData implements IPropSerializabe{
	}

	public void backup(IBackupStorage stg) {
		// The data object has no fields; it is written only so the backup holds an entry under
		// KEY_DATA.
		BackupRestoreCleanupFoldersData data = new BackupRestoreCleanupFoldersData();
		stg.writeObject(KEY_DATA, data);
	}

	public void restore(IRestoreStorage stg) {
		IServerParameters sp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
		// The second argument of delTree is false for both folders; its meaning is defined inside
		// TFUtils.
		TFUtils.delTree(new File(sp.getIdxFolder()),false);
		TFUtils.delTree(new File(sp.getOLAPFolder()),false);
	}

	public static final String KEY_DATA = "data"; 

}
