/*
 * Response that returns one FileNode as the root; it stays null until setRootNode is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.files.FileNode;
import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetFileNodesResponse extends GwtBasicResponse {

	private FileNode m_rootNode;

	public FileNode getRootNode() {
		return m_rootNode;
	}

	public void setRootNode(FileNode rootNode) {
		this.m_rootNode = rootNode;
	}
}
