/*
 * Defines a file type that sets flag value 4 and an access list where connected users may read and
 * only managers may insert, update, and apply REDO_TREE, SET_ND and SET_ORDNO.
 */
package com.beldevex.server.plugins.webclient;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTTimeToolPresetsDefaults extends DBOFiletype{
	public FTTimeToolPresetsDefaults() {
		orFlags(4L);
		// These are the same rules as in the FTWwwPresets and FTWwwPresetsDefaults file types, so
		// a change here may need matching there.
		acl()
			.addAccess("item0", SrvApiConsts.Groups.ConnectedUsers.id, Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.Groups.Manager.id, Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.Groups.Manager.id, Consts.AccessType.UPDATE)
			.addAccess("item3", SrvApiConsts.Groups.Manager.id, Consts.AccessType.REDO_TREE)
			.addAccess("item4", SrvApiConsts.Groups.Manager.id, Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.Groups.Manager.id, Consts.AccessType.SET_ORDNO)
			.end();
	}

}
