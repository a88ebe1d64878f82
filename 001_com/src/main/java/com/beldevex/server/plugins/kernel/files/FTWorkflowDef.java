/*
 * Keeps a deprecated workflow definition type: an empty table class and a shared versioned-blob
 * field named script, which a static block marks as required.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TBase;

@Deprecated
public class FTWorkflowDef {
	
	static public class TWorkflowDef extends TBase {
		
	}

	final static public Filetype.Field.VersionedBLOB script = new Filetype.Field.VersionedBLOB();
	static{
		script.setName("script");
		script.setMustHaveValue(true);
	}
}
