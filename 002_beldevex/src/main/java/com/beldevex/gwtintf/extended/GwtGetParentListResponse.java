/*
 * Response carrying a list of FileNode parents together with a nullable project id and a public
 * language string.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.ArrayList;

public class GwtGetParentListResponse extends GwtBasicResponse implements IsSerializable {
	private static final long serialVersionUID = 0;

	private Long m_projectId;
	/**
	 * Created empty and has no setter, so callers fill it through getParentNodes(); the getter
	 * returns this live list, so edits through it change the response itself.
	 */
	private ArrayList<FileNode> m_parentNodes = new ArrayList<FileNode>();
	private String m_publicLang;
	public Long getProjectId() {
		return m_projectId;
	}
	public void setProjectId(Long projectId) {
		m_projectId = projectId;
	}
	public void setPublicLang(String publicLang){
		m_publicLang = publicLang;
	}
	public String getPublicLang(){
		return m_publicLang;
	}
	public ArrayList<FileNode> getParentNodes() {
		return m_parentNodes;
	}
}
