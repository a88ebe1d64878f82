package com.beldevex.server.plugins.kernel.ep.br;

/**
 * An extension of PKEPBackupRestore: one part of the server state written to and read from a backup.
 */
abstract public class PKEPBackupRestoreEntry {

	abstract public void backup(IBackupStorage stg);

	abstract public void restore(IRestoreStorage stg);
}
