package com.beldevex.server.plugins.kernel.ep.br;

import java.io.File;

/**
 * Storage a backup entry restores from. Keys are those the entry wrote.
 */
public interface IRestoreStorage {

	/**
	 * Empties the folder and fills it with the stored content.
	 */
	void restoreFolder(String key, File folder);

	/**
	 * Re-creates the stored object; null if nothing was stored under the key.
	 */
	Object readObject(String key);
}
