package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.Command;

/**
 * Manages filetypes that can be updated with code
 */
public interface IFiletypeManager {
	
	/**
	 * Runs a named command against one file.
	 */
	public void playCommand(long fileId, String commandName, Command command);
	


}
