/*
 * Returns the workspace's project tree as a list of root FileNode objects.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.ArrayList;

public class GwtWorkspaceProjectsResponse extends GwtBasicResponse {

	/**
	 * Starts empty and is returned by reference; because the declared type is ArrayList,
	 * setRootNodes accepts only that implementation.
	 */
	private ArrayList<FileNode> m_rootNodes = new ArrayList<FileNode>();

	public ArrayList<FileNode> getRootNodes() {
		return m_rootNodes;
	}

	public void setRootNodes(ArrayList<FileNode> rootNodes) {
		this.m_rootNodes = rootNodes;
	}
}
