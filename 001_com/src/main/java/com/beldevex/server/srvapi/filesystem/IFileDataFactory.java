/*
 * Declares the factory that supplies file data objects for new or existing files and the
 * collection data they sit in. Collections are keyed by parent file id and collection type, with
 * plain, existing-only and persistent variants of each lookup. Factory-wide calls cover flushing,
 * clean-up, per-file cache invalidation and the files it has open.
 */
package com.beldevex.server.srvapi.filesystem;

import com.evtanix.custom_fields.CFInfo;
import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IModeRunning;

import java.util.List;
import java.util.Map;

public interface IFileDataFactory extends IModeRunning {
	

	
	
	IFileData getNew(IFileModification modification , ICollectionData collectionData , Object fileType, Map<String, CFInfo> customFields) 
	;

	/**
	 * Unlike getNew, which takes a file type, this takes a file id and declares EFileNotFound.
	 */
	IFileData getExisting(IFileModification modification
			, ICollectionData collData
			, long fileId, Map<String, CFInfo> map
			) throws EFiles.EFileNotFound;
	
	ICollectionData getCollectionData(long parentFileId, long collectionType);
	ICollectionData getExistingCollectionData(long parentFileId, long collectionType);

    ICollectionData getPersistentCollectionData(long parentFileId, long collectionType);
    ICollectionData getPersistentExistingCollectionData(long parentFileId, long collectionType);

	TransactionData getTransactionData();

	void ivalidateCache(long fileId);

	public void flush();
	void afterTransaction();

	public List<IFileData> getOpenFileDatas() ;
	public void clean() ;

}
