/*
 * Field value that returns a file's parent file id instead of reading a column. It is null when
 * queryParentsInfo finds nothing.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class ParentFileId extends RefFileFieldValue {
	IFileApi.IGeneral m_gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
	public ParentFileId() {
		super(null, null);
	}
	protected Object readFieldValue(long id) {
		IFileApi.ParentsInfo pi = m_gen.queryParentsInfo(id);
		return (null == pi) ? null : pi.getParentFileId();
	}

}
