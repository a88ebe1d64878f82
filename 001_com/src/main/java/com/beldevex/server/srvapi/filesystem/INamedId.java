package com.beldevex.server.srvapi.filesystem;

import com.beldevex.utils.IName;

/**
 * Adds a numeric id to IName, so one object carries both name and id.
 */
public interface INamedId extends IName {
	
	/**
	 * Returns id related to this instance
	 */
	long getId();

}
