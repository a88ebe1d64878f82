/*
 * Session request that carries a parent id, a search string and a wizard flag, each stored as
 * given.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtAddMembersListRequest extends GwtSessionRequest {

	/**
	 * This is the only private field here; the others are package-visible, so classes in this
	 * package can read them directly.
	 */
	private Long parentId;
	
	String m_searchString;
	/**
	 * Reads false unless setNewProjectWizard(true) is called.
	 */
	boolean m_newProjectWizard;
	
	public boolean isNewProjectWizard() {
		return m_newProjectWizard;
	}

	public void setNewProjectWizard(boolean newProjectWizard) {
		this.m_newProjectWizard = newProjectWizard;
	}

	public String getSearchString() {
		return m_searchString;
	}

	public void setSearchString(String searchString) {
		this.m_searchString = searchString;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	
}
