/*
 * Wraps one object, returned as plain Object by getDataObject().
 */
package com.beldevex.server.srvapi.filesystem;

public interface IDataObject {
	
	Object getDataObject();

}
