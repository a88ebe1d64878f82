/*
 * Session request that sends a parent id and a list of file type names to check.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

import java.util.List;

public class GwtCheckInsertRightsRequest extends GwtSessionRequest {

	Long m_parentId;
	
	/**
	 * Unlike the other list fields in this package, this one starts null, so callers must set it
	 * before reading it.
	 */
	private List<String> m_fileTypes;

	public Long getParentId() {
		return m_parentId;
	}

	public void setParentId(Long parentId) {
		this.m_parentId = parentId;
	}

	public List<String> getFileTypes() {
		return m_fileTypes;
	}

	public void setFileTypes(List<String> fileTypes) {
		this.m_fileTypes = fileTypes;
	}
	
}
