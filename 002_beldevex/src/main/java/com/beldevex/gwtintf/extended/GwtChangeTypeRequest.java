/*
 * Session request that pairs a FileDescriptor with a target type string. Both are stored as given
 * and stay null until set, and nothing here checks that the target differs from the current type.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.files.FileDescriptor;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtChangeTypeRequest extends GwtSessionRequest {

	FileDescriptor m_descriptor;
	
	String m_toType;

	public FileDescriptor getDescriptor() {
		return m_descriptor;
	}

	public void setDescriptor(FileDescriptor descriptor) {
		this.m_descriptor = descriptor;
	}

	public String getToType() {
		return m_toType;
	}

	public void setToType(String toType) {
		this.m_toType = toType;
	}
	
	
	
}
