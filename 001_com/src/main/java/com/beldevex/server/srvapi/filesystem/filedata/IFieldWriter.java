/*
 * Single-method callback that writes a set of working fields, told whether this is an insert.
 */
package com.beldevex.server.srvapi.filesystem.filedata;

public interface IFieldWriter {

	void write(IWorkingFields entity2, boolean isInsert);

}
