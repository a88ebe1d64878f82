package com.beldevex.document.data;

import com.beldevex.document.elements.AggregateFieldDef;

/**
 * AggregateField stores value of aggregate function
 * according to its definition {@link AggregateFieldDef}.
 */
public class AggregateField {
	
	private AggregateFieldDef m_definition;

	/**
	 * Filled by the caller. AggregateFunction produces an Integer or a Double sum.
	 */
	private Object m_value;
	
	private AggregateFieldCollection m_parent;
	
	/**
	 * Gets Definition of this field
	 * 
	 * @return Definition of this field
	 */
	public AggregateFieldDef getDefinition() {
		return m_definition;
	}
	
	/** 
	 * Sets Definition of this field
	 * 
	 * @param definition
	 */
	public void setDefinition(AggregateFieldDef definition) {
		m_definition = definition;
	}
	
	/**
	 * Gets collection which contents this field
	 * 
	 * @return collection which contents this field
	 */
	public AggregateFieldCollection getCollection() {
		return m_parent;
	}
	
	/**
	 * Sets collection which contents this field
	 * 
	 * @param parent collection which contents this field
	 */
	public void setCollection(AggregateFieldCollection parent) {
		// Called by AggregateFieldCollection.add. Setting it here does not add the field to that
		// collection.
		m_parent = parent;
	}
	
	/**
	 * Gets value of this field: value of aggregate function
	 * 
	 * @return value of aggregate function
	 */
	public Object getValue() {
		return m_value;
	}
	
	/**
	 * Sets value for this field: value of aggregate function
	 * 
	 * @param value value 
	 */
	public void setValue(Object value) {
		m_value = value;
	}
}
