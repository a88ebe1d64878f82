/*
 * Declares one modification run: it turns a request into a response and exposes the main,
 * initiating and processing file data, plus the map from client ids to server ids.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;

import java.util.Map;

public interface IFileModification{

	public ModificationResponse processRequest(ModificationRequest request);
	
	public IFileData getMainFileData();
	
    public Map<String, Long> getIdMap();

	public long getServerId(String clientId) throws EFiles.EClientIdNotFound;

    IFileData getInitiatingData();

    IFileData getProcessingData();

}
