/*
 * Declares lookups of primary filetype headers by id or name, and of the extenders of a filetype.
 */
package com.beldevex.server.srvapi.filesystem;

public interface ILocalHeaders {
	
	IFiletypeHeader queryPrimaryHeader(long filetypeId);
	IFiletypeHeader queryPrimaryHeader(String filetypeName);

	
	IFiletypeHeader[] getTypeExtenders(long filetypeId);

}
