/*
 * Holds one category of user-defined macros as two strings: an extension class name, which also
 * serves as the category key, and a name key. The package name is derived from that class name.
 */
package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;

import java.io.Serializable;

/**
 * The category of user defined macros that access to pk feature OR the result of single project activities 
 */
public class PKMacroCategoryDef implements ITicketMacroCategory, Serializable {
	private static final long serialVersionUID = 1L;
	
	private String m_extentionClassName;
	private String m_nameKey;
	
	public void setNameKey(String nameKey) {
		this.m_nameKey = nameKey;
	}
	/* (non-Javadoc)
	 * @see com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory#getKey()
	 */
	@Override
	public final String getKey(){
		return m_extentionClassName;
	}
	
	/**
	 * Returns everything before the last dot, so "a.b.Ext" gives "a.b". A name without a dot gives
	 * "?", and an unset name gives null.
	 */
	public final String getPackageName(){
		if(m_extentionClassName==null)
			return null;
		int i = m_extentionClassName.lastIndexOf('.');
		if(i>-1)
			return m_extentionClassName.substring(0, i);
		else
			return "?";		
	}
	
	public String getExtentionClassName() {
		return m_extentionClassName;
	}
	public void setExtentionClassName(String extentionClassName) {
		this.m_extentionClassName = extentionClassName;
	}
	@Override
	public String getNameKey() {
		return m_nameKey;
	}
}
