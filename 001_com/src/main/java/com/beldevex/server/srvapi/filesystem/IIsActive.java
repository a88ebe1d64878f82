package com.beldevex.server.srvapi.filesystem;

/**
 * Three-valued state, where -1 means undefined.
 */
public interface IIsActive {
	
	/**
	 * @return 1 - is active, 0 - inactive, -1 - undefined
	 */
	int isActive();
	
	
	

}
