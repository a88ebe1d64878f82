/*
 * Response like GwtGetPublicTreeResponse but holding a GwtGetFileNodesResponse in place of a
 * collections view, alongside language info and a properties string.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtLongListResponse;

public class GwtGetPublicTreeResponse2 extends GwtBasicResponse{
	private GwtLongListResponse m_languageInfo;
	/**
	 * Kept as one String; this class neither parses nor checks it.
	 */
	private String m_properties;
	private GwtGetFileNodesResponse m_fileNodesResponse;
	public void setLanguageInfo(GwtLongListResponse languageInfo){
		m_languageInfo = languageInfo;
	}
	public GwtLongListResponse getLanguageInfo(){
		return m_languageInfo;
	}
	public void setFileNodesResponse(GwtGetFileNodesResponse fileNodesResponse) {
		m_fileNodesResponse = fileNodesResponse;
	}
	public GwtGetFileNodesResponse getFileNodesResponse(){
		return m_fileNodesResponse;
	}
	public String getProperties() {
		return m_properties;
	}
	public void setProperties(String properties) {
		this.m_properties = properties;
	}
}
