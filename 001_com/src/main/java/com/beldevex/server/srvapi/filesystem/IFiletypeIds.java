package com.beldevex.server.srvapi.filesystem;

/**
 * Resolves a full filetype name to its numeric id.
 */
public interface IFiletypeIds {
	
	/**
	 * Returns id for filetype specified by name
	 * @param name full filetype name
	 * @return filetype id
	 */
	long getId(String name);

}
