/*
 * Describes one macro parameter: its name, the XML field name it maps to, its type (STRING unless
 * set), description key, default, allowed values and native, public and mandatory flags. setName
 * copies the name into the XML field name only while that is still null. So calling
 * setXmlFieldName before setName keeps a custom mapping, and calling it after overrides the name.
 * isDefault checks a supplied value against the default, with boolean-aware matching for BOOLEAN
 * parameters.
 */
package com.beldevex.document.elements.macros.def.intf;

import java.util.LinkedHashMap;

public class TicketMacroParamDef {
	private String m_name;
	
	private String m_xmlFieldName;
	
	public String getXmlFieldName() {
		return m_xmlFieldName;
	}

	public void setXmlFieldName(String xmlFieldName) {
		m_xmlFieldName = xmlFieldName;
	}

	private String m_descriptionKey;
	
	private MacroParamType m_paramType = MacroParamType.STRING;

	private boolean m_native;
	
	private String m_defaultValue;
	
	private boolean m_public = true;
	
	public boolean isPublic() {
		return m_public;
	}

	public void setPublic(boolean value) {
		this.m_public = value;
	}

	public String getDefaultValue() {
		return m_defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		m_defaultValue = defaultValue;
	}

	public boolean isNative() {
		return m_native;
	}

	public void setNative(boolean native1) {
		m_native = native1;
	}

	/**
	 * Insertion-ordered map from allowed value to a label key, which may be null. Callers fill it
	 * through the getter, so the order they put values in is the order kept.
	 */
	private LinkedHashMap<String, String> m_availValues = new LinkedHashMap<String, String>(); 
	
	private boolean m_mandatory;

	public LinkedHashMap<String, String> getAvailValues() {
		return m_availValues;
	}

	public void setAvailValues(LinkedHashMap<String, String> availValues) {
		m_availValues = availValues;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
		// Only fills the XML name when it is unset. For example, setXmlFieldName("x") then
		// setName("a") leaves "x", while setName alone gives "a".
		if(null==m_xmlFieldName){
			m_xmlFieldName = name;
		}
	}

	public String getDescriptionKey() {
		return m_descriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		m_descriptionKey = descriptionKey;
	}

	public MacroParamType getParamType() {
		return m_paramType;
	}

	public void setParamType(MacroParamType paramType) {
		m_paramType = paramType;
	}

	public boolean isMandatory() {
		return m_mandatory;
	}

	public void setMandatory(boolean mandatory) {
		m_mandatory = mandatory;
	}

	public boolean isDefault(String value) {
		// Both null counts as a match. Exactly one null never matches, which also keeps the
		// comparisons below free of null receivers.
		if(null==value&&null==m_defaultValue){
			return true;
		}else if(null==value||null==m_defaultValue){
			return false;
		}
		if(m_paramType == MacroParamType.BOOLEAN){
			// "TRUE", "true" or "1" mean true and anything else false. So value "1" against
			// default "true" matches, and "no" against default "0" also matches, since both are
			// false.
			boolean bv = "true".equalsIgnoreCase(value)||"1".equals(value);
			boolean bd = "true".equalsIgnoreCase(m_defaultValue)||"1".equals(m_defaultValue);
			return bv == bd;
		}else{
			// Other types compare case-insensitively, so a value "EQ" matches a default "eq".
			return value.equalsIgnoreCase(m_defaultValue);
		}
	}
}
