/*
 * Session request that carries a package file id, a library name and an icon name. Each is stored
 * and returned exactly as given, so the receiver has to handle nulls.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtAddIconFromLibRequest extends GwtSessionRequest {

	/**
	 * Boxed, so null means no id was set.
	 */
	Long m_packageFileId;

	String m_libraryName;
	String m_iconName;
	
	public Long getPackageFileId() {
		return m_packageFileId;
	}



	public void setPackageFileId(Long packageFileId) {
		this.m_packageFileId = packageFileId;
	}



	public String getLibraryName() {
		return m_libraryName;
	}



	public void setLibraryName(String libraryName) {
		this.m_libraryName = libraryName;
	}



	public String getIconName() {
		return m_iconName;
	}



	public void setIconName(String iconName) {
		this.m_iconName = iconName;
	}



}
