/*
 * Declares paired create and destroy calls for modification objects.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.srvapi.IModeRunning;

public interface IFileModificationFactory extends IModeRunning{
	
	public IFileModification create() ;

	public void destroy(IFileModification fileModification) ;

}
