/*
 * Describes a single dataset field: its name, value type, argument type, a virtual flag and its
 * display data. The argument type is stored as its display string and turned back into an
 * ArgumentType when asked for. The create methods fill all of this in one call and pass null for
 * any display keys left out.
 */
package com.beldevex.document.datasets;

import java.io.Serializable;

public class FieldMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private FieldDataType m_dataType;
	private String m_name;
	private String m_argType;
	private boolean m_virtual;
	public boolean isVirtual() {
		return m_virtual;
	}
	public void setVirtual(boolean virtual) {
		m_virtual = virtual;
	}
	/**
	 * Every field starts with its own display object, so create can write keys into it at once.
	 */
	private DatasetFieldUI m_fieldUI = new DatasetFieldUI();
	public DatasetFieldUI getFieldUI() {
		return m_fieldUI;
	}
	public void setFieldUI(DatasetFieldUI fieldUI) {
		m_fieldUI = fieldUI;
	}
	public String getArgType() {
		return m_argType;
	}
	public ArgumentType getArgumentType() {
		// Throws for any string no ArgumentType has, including null when setArgType was never
		// called.
		return ArgumentType.fromString(m_argType);
	}
	public void setArgType(String argType) {
		m_argType = argType;
	}
	public FieldDataType getDataType() {
		return m_dataType;
	}
	public void setDataType(FieldDataType dataType) {
		m_dataType = dataType;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	
	public static FieldMetadata create(String name, FieldDataType type, ArgumentType argType) {
		return create(name, type, argType, null);
	}
	
	public static FieldMetadata create(String name, FieldDataType type, ArgumentType argType, String displayNameKey) {
		return create(name, type, argType, displayNameKey, null);
	}

	/**
	 * argType must not be null, because its string form is read here. The display keys go into the
	 * field's default DatasetFieldUI.
	 */
	public static FieldMetadata create(String name, FieldDataType type, ArgumentType argType, String displayNameKey, String displayHintKey) {
		FieldMetadata data = new FieldMetadata();
		data.setName(name);
		data.setDataType(type);
		data.setArgType(argType.getAsString());
		data.getFieldUI().setDisplayNameKey(displayNameKey);
		data.getFieldUI().setDisplayHintKey(displayHintKey);
		return data;
	}
}
