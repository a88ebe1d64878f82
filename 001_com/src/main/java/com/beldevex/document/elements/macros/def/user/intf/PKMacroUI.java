/*
 * Serializable holder of a user-defined macro's UI settings: name, description and category keys
 * plus an icon file. PKMacroDef copies these four values into a MacroUI the first time its UI
 * settings are requested.
 */
package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.macros.def.intf.WebContentFile;

import java.io.Serializable;

/**
 * Is holds the UI settings of user defined macro
 */
public class PKMacroUI implements Serializable {
	
	/**
	 * Objects serialized by a class with a different serialVersionUID fail to deserialize against
	 * this one.
	 */
	private static final long serialVersionUID = 2L;

	private String m_nameKey;
	private String m_descriptionKey;
	private WebContentFile m_icon;
	private String m_categoryKey;
	
	public String getNameKey() {
		return m_nameKey;
	}
	public void setNameKey(String nameKey) {
		this.m_nameKey = nameKey;
	}
	public String getDescriptionKey() {
		return m_descriptionKey;
	}
	public void setDescriptionKey(String descriptionKey) {
		this.m_descriptionKey = descriptionKey;
	}
	public WebContentFile getIcon() {
		return m_icon;
	}
	public void setIcon(WebContentFile icon) {
		this.m_icon = icon;
	}
	public String getCategoryKey() {
		return m_categoryKey;
	}
	public void setCategoryKey(String categoryKey) {
		this.m_categoryKey = categoryKey;
	}
}
