/*
 * Mutable view of a file's field values that exposes current and previous values, which fields
 * changed, and a separate string-keyed store of saved values. Most accessors come in pairs of
 * overloads, one taking a field name String and one taking an IName.
 */
package com.beldevex.server.srvapi.filesystem.filedata;

import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.IName;

import java.util.Set;

public interface IWorkingFields {
    long getNotNullParentId();
    
    Set<String> getChangedFields();

    Object getFieldData(String fieldName);
    Object getFieldData(IName field);
    Object getOldFieldData(String fieldName);
    Object getOldFieldData(IName field);
    
    void setFieldData(String fieldName, Object data);
    void setFieldData(IName field, Object data);
    
    boolean wasChanged(String fieldName);
    boolean wasChanged(IName field);
    
    void flush();
    
    IField getField(String fieldName) throws EFiles.EFieldNotFound;
    
    boolean isSaved(String key);
    void setSaved(String key, Object value);
    Object getSaved(String key);
    
}
