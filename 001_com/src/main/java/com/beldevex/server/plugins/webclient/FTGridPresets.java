/*
 * Defines the grid presets file type: connected users may read its files, and managers get insert,
 * update, REDO_TREE, SET_ND and SET_ORDNO access.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFileInRoot;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.TFUtils;

public class FTGridPresets extends DBOFiletype {

	/**
	 * Reads the JSON resource named after the runtime class, so an instance of a subclass Foo
	 * loads Foo.json from beside that class.
	 */
	public static String loadDefaultSettings(DBOFileInRoot instanceOfClass) {
		Class<?> cls = instanceOfClass.getClass();
		String data = TFUtils.readResource(cls, cls.getSimpleName() + ".json");
		return data;
	}

	public FTGridPresets() {
		orFlags(4L);

		acl()
			.addAccess("item0", SrvApiConsts.Groups.ConnectedUsers, Consts.AccessType.READ)
			
			.addAccess("item1", SrvApiConsts.Groups.Manager, Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.Groups.Manager, Consts.AccessType.UPDATE)
			.addAccess("item3", SrvApiConsts.Groups.Manager, Consts.AccessType.REDO_TREE)
			.addAccess("item4", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ORDNO)
			
			.end();

	}

}
