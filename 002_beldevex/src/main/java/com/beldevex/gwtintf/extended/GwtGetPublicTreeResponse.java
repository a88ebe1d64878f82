/*
 * Response bundling two nested results: a GwtLongListResponse with language info and a
 * GwtCollectionsViewResponse with the nodes. Each stays null until its setter runs.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtLongListResponse;

public class GwtGetPublicTreeResponse extends GwtBasicResponse{
	private GwtLongListResponse m_languageInfo;
	private GwtCollectionsViewResponse m_nodes;
	public void setLanguageInfo(GwtLongListResponse languageInfo){
		m_languageInfo = languageInfo;
	}
	public GwtLongListResponse getLanguageInfo(){
		return m_languageInfo;
	}
	public void setNodes(GwtCollectionsViewResponse nodes) {
		m_nodes = nodes;
	}
	public GwtCollectionsViewResponse getNodes(){
		return m_nodes;
	}
}
