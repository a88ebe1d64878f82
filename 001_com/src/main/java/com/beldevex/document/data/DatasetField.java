package com.beldevex.document.data;

import com.beldevex.commands.DataField;
import com.beldevex.document.elements.DatasetFieldDef;

public class DatasetField {
	
	private String m_name;
	
	private DatasetRecord m_parent;
	
	private DatasetFieldDef m_definition;

	private Object m_value;
	
	/**
	 * Gets name of field and mapping for 
	 * {@link DatasetField} -> {@link DatasetFieldDef}
	 * 
	 * @return name of field
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Sets name of field and mapping for 
	 * {@link DatasetField} -> {@link DatasetFieldDef}
	 * 
	 * @param name of field
	 */
	public void setName(String name) {
		m_name = name;
	}
	
	/**
	 * Gets record contains {@link DatasetField}
	 * 
	 * @return record contains DatasetField
	 */
	public DatasetRecord getDatasetRecord() {
		return m_parent;
	}
	
	/**
	 * Sets record contains {@link DatasetField}
	 * 
	 * @param parent record contains DatasetField
	 */
	public void setDatasetRecord(DatasetRecord parent) {
		m_parent = parent;
	}
	
	/**
	 * Gets value of {@link DatasetField}.
	 * 
	 * @return value of DatasetField
	 */
	public Object getValue() {
		return m_value;
	}
	
	/**
	 * Sets value of {@link DatasetField}.
	 * 
	 * @param value value of DatasetField
	 */
	public void setValue(Object value) {
		// DataField values are unpacked into plain Java objects; anything else is stored as is,
		// unchecked.
		if(value instanceof DataField){
			DataField df = (DataField) value;
			if(df.isNull())
				m_value = null;
			else
				switch(df.getDataType()) {
				// CLOB and STRING both become String.
				case CLOB:
				case STRING:
						m_value = new String(df.getAsString()); break; 
				case INT:
						m_value = new Integer(df.getAsInt()); break;
				case DOUBLE:
						m_value = new Double(df.getAsDouble()); break;
				case LONG:
						m_value = new Long(df.getAsLong()); break;
				// Any other DataField type throws instead of storing a value.
				default:
						throw new RuntimeException("Unknown field type: "+ df.getDataType());
				}
		}
		else
			m_value = value;
	}
	
	/**
	 * Gets Definition of DatasetField
	 * 
	 * @return Definition of DatasetField
	 */
	public DatasetFieldDef getDefinition() {
		return m_definition;
	}
	
	/**
	 * Sets Definition for DatasetField
	 * 
	 * @param definition of DatasetField
	 */
	public void setDefinition(DatasetFieldDef definition) {
		// Name follows the definition. Renaming after DatasetRecord.addField leaves the field
		// under its old map key. A null definition throws.
		m_name = definition.getName();
		m_definition = definition;
	}
}
