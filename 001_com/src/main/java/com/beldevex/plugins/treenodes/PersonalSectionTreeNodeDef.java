/*
 * Holds the Java-serializable definition of a personal section tree node: its content type, an
 * extension class name, a name key, a servlet name, an icon and the web files it needs. Every
 * field is read and written through plain accessors that do no checks.
 */
package com.beldevex.plugins.treenodes;

import com.beldevex.document.elements.macros.def.intf.WebContentFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PersonalSectionTreeNodeDef implements Serializable{
	/**
	 * Fixed so that saved forms still match this class while its fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	PersonalSectionTreeNodeContentType m_type;
	String m_extentionClassName;
	String m_nameKey;
	/**
	 * Starts as an empty list, but setRequiredResources replaces the reference, so it may end up
	 * null or shared with the caller.
	 */
	List<WebContentFile> m_requiredResources = new ArrayList<WebContentFile>();
	String m_servletName;
	public WebContentFile getIcon() {
		return m_icon;
	}
	public void setIcon(WebContentFile icon) {
		m_icon = icon;
	}
	WebContentFile m_icon;	
	public PersonalSectionTreeNodeContentType getType() {
		return m_type;
	}
	public void setType(PersonalSectionTreeNodeContentType type) {
		m_type = type;
	}
	public String getExtentionClassName() {
		return m_extentionClassName;
	}
	public void setExtentionClassName(String extentionClassName) {
		m_extentionClassName = extentionClassName;
	}
	public String getNameKey() {
		return m_nameKey;
	}
	public void setNameKey(String nameKey) {
		m_nameKey = nameKey;
	}
	public List<WebContentFile> getRequiredResources() {
		return m_requiredResources;
	}
	public void setRequiredResources(List<WebContentFile> requiredResources) {
		m_requiredResources = requiredResources;
	}
	public String getServletName() {
		return m_servletName;
	}
	public void setServletName(String servletName) {
		m_servletName = servletName;
	}


	
}
