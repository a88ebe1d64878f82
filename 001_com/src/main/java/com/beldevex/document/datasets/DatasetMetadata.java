/*
 * Describes one dataset: its name, a display name key, an extension class name and its fields,
 * keyed by field name. Fields are added one at a time and looked up by name; a lookup can either
 * throw or return null.
 */
package com.beldevex.document.datasets;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class DatasetMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private String m_name;
	private String m_displayNameKey;
	private String m_extentionClassName;

	public String getExtentionClassName() {
		return m_extentionClassName;
	}
	public void setExtentionClassName(String extentionClassName) {
		m_extentionClassName = extentionClassName;
	}

	private HashMap<String,FieldMetadata> m_fields;
	public DatasetMetadata(){
		m_fields = new HashMap<String, FieldMetadata>();
	}
	public String getDisplayNameKey() {
		return m_displayNameKey;
	}
	public void setDisplayNameKey(String displayNameKey) {
		m_displayNameKey = displayNameKey;
	}

	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	
	/**
	 * Returns a view of the map's values, in no set order.
	 */
	public Collection<FieldMetadata> fields() {
		return m_fields.values();
	}
	
	/**
	 * A second field with the same name replaces the first.
	 */
	public void addFieldMeta(FieldMetadata meta) {
		m_fields.put(meta.getName(), meta);
	}

	public FieldMetadata getFieldMeta(String name){
		return getFieldMeta(name, true);
	}
	/**
	 * With raiseIfNotFound false, an unknown name gives null instead of an exception.
	 */
	public FieldMetadata getFieldMeta(String name, boolean raiseIfNotFound){
		if (! m_fields.containsKey(name) && raiseIfNotFound)
			throw new RuntimeException("Field ["+name+"] does not exist in dataset "+getName());
		return m_fields.get(name);
	}
	
}
