package com.beldevex.server.srvapi.filesystem;

/**
 * Primary headers are resolved without the extension mechanism. getTypeExtenders returns only the
 * extending headers.
 */
public interface IFiletypeHeaders {
	
	/**
	 * get type header by filetype id (does not use extension mechanism)
	 * @param filetypeId
	 * @return
	 */
	IFiletypeHeader getPrimaryHeader(long filetypeId) throws EFiles.EFileTypeNotFound;
	
	/**
	 * Name-based form of getPrimaryHeader, throwing EFileTypeNotFound likewise.
	 */
	IFiletypeHeader getPrimaryHeader(String filetypeName) throws EFiles.EFileTypeNotFound;

	/**
	 * get type header by filetype id (only for extender mechanism)
	 * @param filetypeId
	 * @return
	 */
	IFiletypeHeader[] getTypeExtenders(long filetypeId);
	
	/**
	 * gets all typeHeaders
	 */
	public IFiletypeHeader[] getHeaders();

}
