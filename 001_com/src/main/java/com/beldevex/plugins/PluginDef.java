/*
 * Holds one plugin's descriptive data as plain mutable properties; setters store values without
 * checks, and each field stays null until set.
 */
package com.beldevex.plugins;

import java.util.HashMap;

public class PluginDef {

	private String m_pluginName;
	private String m_version;
	private String m_developer;
	private PluginType m_pluginType;
	/**
	 * The getter hands out and the setter keeps the caller's map itself, not a copy, so edits made
	 * through either reference change this definition.
	 */
	private HashMap<String, HashMap<String, String>> m_localizableValues;
	
	public String getDeveloper() {
		return m_developer;
	}
	public void setDeveloper(String developer) {
		m_developer = developer;
	}
	
	public HashMap<String, HashMap<String, String>> getLocalizableValues() {
		return m_localizableValues;
	}
	public void setLocalizableValues(
			HashMap<String, HashMap<String, String>> localizableValues) {
		m_localizableValues = localizableValues;
	}
	
	public String getPluginName() {
		return m_pluginName;
	}
	public void setPluginName(String pluginName) {
		m_pluginName = pluginName;
	}
	public PluginType getPluginType() {
		return m_pluginType;
	}
	public void setPluginType(PluginType pluginType) {
		m_pluginType = pluginType;
	}
	public String getVersion() {
		return m_version;
	}
	public void setVersion(String version) {
		m_version = version;
	}
	
	
}
