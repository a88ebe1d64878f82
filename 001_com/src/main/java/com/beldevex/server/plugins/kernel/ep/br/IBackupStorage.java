package com.beldevex.server.plugins.kernel.ep.br;

import com.beldevex.utils.IPropSerializabe;

import java.io.File;

/**
 * Storage a backup entry writes into. Keys are local to the entry.
 */
public interface IBackupStorage {

	/**
	 * Stores the content of the folder (recursively).
	 */
	void writeFolder(String key, File folder);

	/**
	 * Stores the bean properties (getter and setter pairs) of the object.
	 */
	void writeObject(String key, IPropSerializabe obj);
}
