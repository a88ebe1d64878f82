package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.macros.def.intf.MacroParamType;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One parameter of a user-defined macro. PKMacroDef.getParamDefs copies these fields one by one
 * into TicketMacroParamDef, so a new field here must be copied there too.
 */
public class PKMacroParamDef  implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_name;

	private boolean m_mandatory;

	/**
	 * The short description of parameter. The key of string representation in properties
	 */
	private String m_descriptionKey;

	/**
	 * Defaults to STRING; the setter stores null as is.
	 */
	private MacroParamType m_paramType = MacroParamType.STRING;
	
	/**
	 * Defines the set of possible or advisable values of parameter of @{MacroParamType.STRING} type in ui
	 * where key is value, value is the description of value
	 */
	private LinkedHashMap<String, String>  m_availValues = new LinkedHashMap<String, String>();
	
	
	/**
	 *  The default value of parameter
	 */
	private String m_defaultValue;

	/**
	 * The visibility of parameter for users. Set false and parameter will be almost invisible for ticket autor.
	 * Usefull to define parameter and thus set it only in a code.
	 */
	private boolean m_public = true;
	
	
	
	/**
	 * Defaults to true, so a parameter is public unless setPublic(false) is called.
	 */
	public boolean isPublic() {
		return m_public;
	}

	public void setPublic(boolean isPublic) {
		this.m_public = isPublic;
	}

	/**
	 * @return the m_defaultValue
	 */
	public String getDefaultValue() {
		return m_defaultValue;
	}

	/**
	 * @param defaultValue the m_defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.m_defaultValue = defaultValue;
	}

	/**
	 * @return the m_availValues
	 */
	public LinkedHashMap<String, String> getAvailValues() {
		// Returns the stored map itself, so changes made through it change this parameter; entries
		// keep insertion order.
		return m_availValues;
	}

	/**
	 * @param availValues the m_availValues to set
	 */
	public void setAvailValues(LinkedHashMap<String, String> availValues) {
		this.m_availValues = availValues;
	}

	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	public String getDescriptionKey() {
		return m_descriptionKey;
	}
	public void setDescriptionKey(String descriptionKey) {
		this.m_descriptionKey = descriptionKey;
	}
	
	public MacroParamType getParamType() {
		return m_paramType;
	}
	public void setParamType(MacroParamType paramType) {
		this.m_paramType = paramType;
	}
	public boolean isMandatory() {
		return m_mandatory;
	}
	public void setMandatory(boolean mandatory) {
		this.m_mandatory = mandatory;
	}
}
