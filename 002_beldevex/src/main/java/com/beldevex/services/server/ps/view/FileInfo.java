/*
 * Holds the display data for one entry in RootPSView's recently modified list: the id, the name,
 * the modifier's name, the modification time in milliseconds, and that time already formatted as a
 * short date-time string in the requesting locale.
 */
package com.beldevex.services.server.ps.view;

public class FileInfo {
	
	String m_name;		
	Long m_id;			
	String m_modifier;
	String m_modifiedStr;
	Long m_modified;
	
	public String getModifiedStr() {
		return m_modifiedStr;
	}
	public void setModifiedStr(String modifiedStr) {
		m_modifiedStr = modifiedStr;
	}
	public Long getModified() {
		return m_modified;
	}
	public void setModified(Long modified) {
		m_modified = modified;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	public Long getId() {
		return m_id;
	}
	public void setId(Long id) {
		m_id = id;
	}
	public String getModifier() {
		return m_modifier;
	}
	public void setModifier(String modifier) {
		m_modifier = modifier;
	}	
	
}
