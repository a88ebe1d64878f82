/*
 * Holds the display data of one dataset field: keys for its name and hint text, an optional map of
 * allowed values, and an obsolete flag. Each new FieldMetadata gets one of these.
 */
package com.beldevex.document.datasets;

import java.io.Serializable;
import java.util.HashMap;

public class DatasetFieldUI implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setAvailableValues is called.
	 */
	private HashMap<String, String> m_availableValues;
	/**
	 * Starts false, so a field is current unless marked otherwise.
	 */
	private boolean m_obsolete = false; 
	public boolean isObsolete() {
		return m_obsolete;
	}
	public void setObsolete(boolean obsolete) {
		m_obsolete = obsolete;
	}
	public HashMap<String, String> getAvailableValues() {
		return m_availableValues;
	}
	public void setAvailableValues(HashMap<String, String> availableValues) {
		m_availableValues = availableValues;
	}
	private String m_displayNameKey;
	public String getDisplayNameKey() {
		return m_displayNameKey;
	}
	public void setDisplayNameKey(String displayNameKey) {
		m_displayNameKey = displayNameKey;
	}
	private String m_displayHintKey;
	public String getDisplayHintKey() {
		return m_displayHintKey;
	}
	public void setDisplayHintKey(String displayHintKey) {
		m_displayHintKey = displayHintKey;
	}

}
