/*
 * A DBOFile with no explicit key that queues its own creation under the root when it is
 * constructed.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

public class DBOFileInRoot extends DBOFile{
	
	public DBOFileInRoot(Class ftCls, Object ... fileValues) {
		super(null, ftCls, fileValues);
		createFileInRoot();
	}


}
