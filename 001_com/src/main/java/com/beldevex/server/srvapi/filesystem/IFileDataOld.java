/*
 * Declares the deprecated form of file data. It offers field access by name or IName with earlier
 * values, the file's collections and parent collection, the owning modification, and which fields
 * changed.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.utils.IName;

import java.util.Set;

/**
 * Represents file data used by file plugins.
 */
@Deprecated
public interface IFileDataOld extends IData {

	Object getField(String fieldName);
	/**
	 * The IName overloads mirror the String ones.
	 */
	Object getField(IName f_keyf);

	Object getOldField(String fieldName);
	Object getOldField(IName f_keyf);
	
	void setField(String fieldName, Object value);
	void setField(IName f_keyf, Object value);
	
	ICollectionData getCollection(IFiletype iFiletype);
	
	ICollectionData getParent();

	IFileModification getFileModification();
	
    IFiletype getFiletype();
    
    /**
     * @return all collections
     */
    Set<ICollectionData> getCollectionSet();

    boolean wasChanged(String field);
    Set<String> getChangedFields();

}
