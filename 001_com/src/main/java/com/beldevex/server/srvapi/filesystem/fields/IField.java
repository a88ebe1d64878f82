package com.beldevex.server.srvapi.filesystem.fields;

import com.beldevex.server.srvapi.ac.AllowedPrincipal;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.INamedId;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

import java.util.Collection;

/**
 * A field definition that maps one value between request, table column, app-side JSON and history
 * forms, with a separate method for each form.
 */
public interface IField extends INamedId{

    /**
     * Fails with EMustHaveConflict when this field cannot be combined with the given filetype.
     */
    void checkWithFiletype(IFiletype ft) throws EFiles.EMustHaveConflict;

	boolean getMustHaveValue();

	boolean keepInHistOnCreate();

	Object filterInput(Object data);

	/**
	 * Only this value goes into the table column; the response and app getters are not for that.
	 */
	Object getDbValue(IWorkingFields data);

	/**
	 * 
	 * @param tableValue field value can be null - it means that field is not present for given data
	 * @return 
	 * for simple field type it will return same value as passed in request.
     * for blob fields it will return id of blob.
     * <br>
     * Do not use it for setting column in ddl, use {@link #getDbValue(IWorkingFields)}
	 */
	Object getResponseValue(Object tableValue);

	/**
	 * Display getters: the first reads history responses, the next reads plain responses.
	 */
	IFiletype.IDisplayValueGetter getDisplayFromHistoryResponseGetter();

	IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter();

    /**
     * 
     * @param ddlValue 
     * <br>
     * it should be a json structure.
     * <br>
     * for simple fields it is the value as is
     * <br>
     * for blob it returns
     * <li>-id of the blob for ExternalBLOb fields.</li>
     * <li>{id:<blob id>} for InternalBLOB fields</li>
     * <li>[<blob id>, ...] for VersionedBLOB fields</li>
     * <li>[{id:<blob id>},...] for VersionedBLOB fields in version 0.3</li>
     * <br>
     * Do not use it for setting column in ddl, use {@link #getDbValue(IWorkingFields)}
     * <br><br>
     * Do not use it for creating history responses, use {@link #getHistoryResponseValue(String)}
     * <br><br>
     * method should be run on app server side. otherwise it can produce exception.
     * @return
     */
	Object getDbAppValue(Object ddlValue);

	/**
	 * 
	 * @param modificationJSON 1st level elements of history json structure
	 * 
	 * @return struct structure of fields of history json
	 */
	Object getHistoryResponseValue(String modificationJSON);
	
	/**
	 * @return default value for this field.
	 * <br> should throw EnotSupported exception if field is blob or any other value with db alternative
	 */
	Object getDefaultValue();

	/**
	 * set default value. Implementation should convert it according to its format.
	 * @param value
	 */
	void setDefaultValue(Object value);

	/**
	 * 
	 * @return true if read must be forbidden. now If value is null than it is forbidden
	 */
	boolean isReadDenied();
	
    /**
     * 
     * @return true if write must be forbidden. now If value is null than it is forbidden
     */
	boolean isWriteDenied();

    void erase(Object dbValue);

    boolean isVersionedField();

    int getVersion(Object dbValue);
    
    FieldUsageDomain domain();

	/**
	 * 
	 * @return name of local field in setting filetype.
	 * <br>
	 * It can be null
	 */
	String getLegacyFiletypeField();

	/**
	 * 
	 * @param initialFromScript
	 * @return obj for field  
	 */
	Object convertLegacyField(Object initialFromScript);

	Collection<AllowedPrincipal> getPrincipalsAllowedForGet();
	
	Collection<AllowedPrincipal> getPrincipalsAllowedForSet();

	/**
	 * Filetype-level access type that stands in for setting this field.
	 */
	Consts.AccessType getFiletypeSetAccessEquivalent();
	
}
