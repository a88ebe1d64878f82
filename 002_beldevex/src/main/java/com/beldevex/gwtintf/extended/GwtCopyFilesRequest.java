/*
 * Session request describing a copy from a source FileDescriptor to a destination. It also carries
 * an optional new name, arrays of types and names, and an int limit, all stored as references
 * without copying.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.files.FileDescriptor;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtCopyFilesRequest extends GwtSessionRequest {

	private FileDescriptor m_source;
	private FileDescriptor m_destination;
	private String m_newName;
	/**
	 * The arrays are kept by reference, so changing one after setTypes or setNames also changes
	 * the request.
	 */
	private String[] m_types;
	private String[] m_names;
	/**
	 * Defaults to 0 when setLimit is never called; this class gives zero no special meaning.
	 */
	private int m_limit;
	
	public String getNewName() {
		return m_newName;
	}
	public void setNewName(String name) {
		this.m_newName = name;
	}
	public FileDescriptor getDestination() {
		return m_destination;
	}
	public void setDestination(FileDescriptor destination) {
		this.m_destination = destination;
	}
	public String[] getNames() {
		return m_names;
	}
	public void setNames(String[] names) {
		this.m_names = names;
	}
	public FileDescriptor getSource() {
		return m_source;
	}
	public void setSource(FileDescriptor source) {
		this.m_source = source;
	}
	public String[] getTypes() {
		return m_types;
	}
	public void setTypes(String[] types) {
		this.m_types = types;
	}
	public int getLimit() {
		return m_limit;
	}
	public void setLimit(int limit) {
		this.m_limit = limit;
	}
}
