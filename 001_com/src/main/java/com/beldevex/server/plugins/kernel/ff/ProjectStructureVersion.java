/*
 * Returns the project structure version for a referenced file id. It uses an
 * IProjectStructureVersions instance obtained from ApiStack when the function object is created.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.srvapi.IProjectStructureVersions;
import com.beldevex.utils.ApiStack;

public class ProjectStructureVersion extends RefFileFieldValue{
	IProjectStructureVersions m_vs = ApiStack.getInterface(IProjectStructureVersions.class);
	public ProjectStructureVersion() {
		// Table and field names stay null because the value comes from the version service, not
		// from a table row.
		super(null, null);
	}

	@Override
	public Object getNotNullSoapValue(IFTFieldFunctionCtx ctx,
			Object databaseData) {
		return m_vs.getVersion((Long)databaseData);
	}
}
