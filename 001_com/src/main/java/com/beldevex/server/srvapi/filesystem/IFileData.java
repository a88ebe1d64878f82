/*
 * Declares the working data of one file: field values read and written by String or IName, their
 * earlier values, which fields changed, and whether the file is new. It also offers flush, the
 * parent id, the transaction row and a separate view of custom fields.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.IName;

import java.util.Map;
import java.util.Set;

public interface IFileData extends IWorkingFields {
	Long getId();

	Object getFieldData(String fieldName);
	Object getFieldData(IName fieldName);
	Object getOldFieldData(String fieldName);
	Object getOldFieldData(IName fieldName);
	
	void setFieldData(String fieldName, Object value);
	void setFieldData(IName fieldName, Object value);
	
    IFiletype getFiletype();
    
    boolean wasChanged(String field);
    boolean wasChanged(IName fieldName);
    Set<String> getChangedFields();


	void flush();

	boolean isNew();

	@Deprecated
	IFileData getParent();

	long getNotNullParentId();

	TransactionData.Row getTransactionRow();

	@Deprecated
	Map<String, Object> getCustomFieldsData();

	@Deprecated
	void setCustomFieldsData(Map<String, Object> customFields);

	/**
	 * Offers custom fields as a working-fields view, alongside the deprecated map-based getter and
	 * setter above.
	 */
	IWorkingFields customFields();

}
