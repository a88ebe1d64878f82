/*
 * Serializable bean of UI settings for a macro definition. It holds message keys for the name,
 * description and category, an icon file, and two custom-settings flags. It has no logic: each
 * getter returns what its setter stored, and each field stays null or false until it is set.
 */
package com.beldevex.document.elements.macros.def.intf;

import java.io.Serializable;

public class MacroUI implements Serializable{
	
	/**
	 * Kept fixed so serialized forms stay compatible while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;
	
	private String m_nameKey;
	
	private String m_descriptionKey;
	
	/**
	 * Serialization of MacroUI needs this field's type to be Serializable too, which
	 * WebContentFile is.
	 */
	private WebContentFile m_icon;
	
	private String m_categoryKey;
	
	public String getNameKey() {
		return m_nameKey;
	}

	public void setNameKey(String nameKey) {
		m_nameKey = nameKey;
	}

	public String getDescriptionKey() {
		return m_descriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		m_descriptionKey = descriptionKey;
	}

	public WebContentFile getIcon() {
		return m_icon;
	}

	public void setIcon(WebContentFile icon) {
		m_icon = icon;
	}

	public String getCategoryKey() {
		return m_categoryKey;
	}

	public void setCategoryKey(String categoryKey) {
		m_categoryKey = categoryKey;
	}

	/**
	 * The explicit false matches Java's default, so it changes nothing compared with the field
	 * below.
	 */
	private boolean m_customSettingsFirst = false;

	public boolean isCustomSettingsFirst() {
		return m_customSettingsFirst;
	}

	public void setCustomSettingsFirst(boolean customSettingsFirst) {
		m_customSettingsFirst = customSettingsFirst;
	}

	private boolean m_customSettingsAdded;

	public boolean isCustomSettingsAdded() {
		return m_customSettingsAdded;
	}

	public void setCustomSettingsAdded(boolean customSettingsAdded) {
		m_customSettingsAdded = customSettingsAdded;
	}
	
	

}
