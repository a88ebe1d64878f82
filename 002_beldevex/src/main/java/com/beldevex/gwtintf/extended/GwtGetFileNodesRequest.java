/*
 * Session request naming a root node id and a flag for deleted files.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetFileNodesRequest extends GwtSessionRequest {
	private Long m_rootNodeId;
	/**
	 * Explicitly set to false, the same as Java's default, so the flag reads false unless
	 * setGetDeletedFiles(true) is called.
	 */
	private boolean m_getDeletedFiles = false;

	public Long getRootNodeId() {
		return m_rootNodeId;
	}

	public void setRootNodeId(Long rootNodeId) {
		this.m_rootNodeId = rootNodeId;
	}

	public void setGetDeletedFiles(boolean getDeletedFiles) {
		this.m_getDeletedFiles = getDeletedFiles;
	}

	public boolean isGetDeletedFiles() {
		return m_getDeletedFiles;
	}
}
