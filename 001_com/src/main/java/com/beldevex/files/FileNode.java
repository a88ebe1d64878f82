/*
 * Serializable tree node that pairs a file descriptor with a list of child nodes. The empty flag
 * is set by callers on its own and is not worked out from the child list.
 */
package com.beldevex.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileNode implements Serializable {

	private static final long serialVersionUID = 7103173876590294120L;
	
	/**
	 * Starts as an empty list; the getter hands out this same list, so callers can add children to
	 * it directly.
	 */
	private List<FileNode> m_childNodes = new ArrayList<FileNode>();
	private FileDescriptor m_descriptor;
	private boolean  m_empty = false;
	
	public FileNode() {
	}
	
	public List<FileNode> getChildNodes() {
		return m_childNodes;
	}
	
	/**
	 * Replaces the list outright; passing null leaves later callers of getChildNodes with null.
	 */
	public void setChildNodes(List<FileNode> childNodes) {
		m_childNodes = childNodes;
	}
	
	public FileDescriptor getDescriptor() {
		return m_descriptor;
	}
	
	public void setDescriptor(FileDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	public void setEmpty(boolean empty) {
		m_empty = empty;
	}

	public boolean isEmpty() {
		return m_empty ;
	}
	
}
