/*
 * Reads field values and field definitions by name, throwing EFieldNotFound for unknown names, and
 * offers a flush operation.
 */
package com.beldevex.server.srvapi.filesystem.filedata;

import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public interface IFieldReader {

	Object read(String fieldName) throws EFiles.EFieldNotFound;

	IField getField(String fieldName) throws EFiles.EFieldNotFound;
	
	void flush();
}
