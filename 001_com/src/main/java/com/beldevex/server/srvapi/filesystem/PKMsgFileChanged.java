/*
 * Base message holding a fixed file-data reference and an insert flag; subclasses add no state and
 * differ only by type.
 */
package com.beldevex.server.srvapi.filesystem;

public abstract class PKMsgFileChanged {
	private final IFileData m_data;
	private final boolean m_isInsert;

	public PKMsgFileChanged(IFileData data, boolean isInsert){
		m_data = data;
		m_isInsert = isInsert;
	}

	public IFileData getData(){
		return m_data;
	}

	public boolean isInsert(){
		return m_isInsert;
	}
}
