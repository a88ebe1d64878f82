/*
 * Response describing a parent: collection and section strings, a nullable parent file id and an
 * active flag. The fields are protected, so subclasses can set them directly.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetParentResponse extends GwtBasicResponse{

	protected String m_collection;
	protected Long m_parentFileId;
	protected String m_section;
	/**
	 * Exposed as isActive and setActive, so bean-style tools see the property as active.
	 */
	protected boolean m_isActive;

	public String getCollection() {
		return m_collection;
	}
	public void setCollection(String collection) {
		m_collection = collection;
	}
	public Long getParentFileId() {
		return m_parentFileId;
	}
	public void setParentFileId(Long parentFileId) {
		this.m_parentFileId = parentFileId;
	}
	public boolean isActive() {
		return m_isActive;
	}
	public void setActive(boolean active) {
		m_isActive = active;
	}
	public String getSection() {
		return m_section;
	}
	public void setSection(String section) {
		m_section = section;
	}
	
}
