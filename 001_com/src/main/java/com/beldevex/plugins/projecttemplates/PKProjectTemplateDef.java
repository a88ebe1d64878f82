/*
 * Holds a project template definition that GWT can serialize: a package name, description and name
 * keys, and a list of top-level node definitions.
 */
package com.beldevex.plugins.projecttemplates;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class PKProjectTemplateDef implements IsSerializable{
	String m_packageName; 
	String m_descrKey; 
	public String getDescrKey() {
		return m_descrKey;
	}
	public void setDescrKey(String descrKey) {
		this.m_descrKey = descrKey;
	}
	public String getPackageName() {
		return m_packageName;
	}
	public void setPackageName(String packageName) {
		m_packageName = packageName;
	}
	
	/**
	 * Starts empty and has no setter; getNodes returns this list itself, so callers add nodes
	 * through it.
	 */
	ArrayList<PKProjectTemplateNodeDef> m_nodes = new ArrayList<PKProjectTemplateNodeDef>();
	String m_nameKey;
	public String getNameKey() {
		return m_nameKey;
	}
	public void setNameKey(String nameKey) {
		m_nameKey = nameKey;
	}

	public ArrayList<PKProjectTemplateNodeDef> getNodes() {
		return m_nodes;
	}

}
