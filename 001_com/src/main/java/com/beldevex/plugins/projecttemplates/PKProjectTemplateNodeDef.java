/*
 * Describes one node of a project template tree for GWT serialization: a name key, a file type, a
 * selection flag, an optional default issue type and state, and child nodes of the same type,
 * which makes the nodes a recursive tree.
 */
package com.beldevex.plugins.projecttemplates;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class PKProjectTemplateNodeDef implements IsSerializable{
	String m_nameKey;
	String m_fileType;
	boolean m_selected;
	/**
	 * Boxed so that null can stand for no default; neither constructor sets this or the default
	 * state.
	 */
	Long m_defaultIssueType;
	Integer m_defaultState;
	
	public Long getDefaultIssueType() {
		return m_defaultIssueType;
	}
	public void setDefaultIssueType(Long defaultIssueType) {
		m_defaultIssueType = defaultIssueType;
	}
	public Integer getDefaultState() {
		return m_defaultState;
	}
	public void setDefaultState(Integer defaultState) {
		m_defaultState = defaultState;
	}
	public boolean isSelected() {
		return m_selected;
	}
	public void setSelected(boolean selected) {
		m_selected = selected;
	}


	/**
	 * getChildren returns this list itself, which is the only way to add children.
	 */
	ArrayList<PKProjectTemplateNodeDef> m_children = new  ArrayList<PKProjectTemplateNodeDef>();
	 
	/**
	 * for gwt
	 */
	public PKProjectTemplateNodeDef() {
	}
	
	public PKProjectTemplateNodeDef(String nameKey, String fileType, boolean selected) {
		m_nameKey = nameKey;
		m_fileType = fileType;
		m_selected = selected;
	}
	
	public String getNameKey() {
		return m_nameKey;
	}
	public void setNameKey(String nameKey) {
		m_nameKey = nameKey;
	}
	public String getFileType() {
		return m_fileType;
	}
	public void setFileType(String fileType) {
		m_fileType = fileType;
	}



	public ArrayList<PKProjectTemplateNodeDef> getChildren() {
		return m_children;
	}

}
