/*
 * Builds the shared trigger filter that matches issue and requirement file types, so several
 * triggers act on the same set of files.
 */
package com.beldevex.server.plugins.kernel.ext.trg;

import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;

public class TrgHelper {
	public static IFileTriggers.IFTFilter getActiveFilesFilter() {
		IFileTriggers.FTFilterByTypes filter = new IFileTriggers.FTFilterByTypes(FTIssue.class.getName());
		filter.add(FTRequirement.class.getName());
		return filter;
	}

}
