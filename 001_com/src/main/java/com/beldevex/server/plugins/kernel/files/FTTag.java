package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

/**
 * Tag classifier under system data; FTFile.tags holds ids of these files. Registered users read
 * tags, managers write them.
 */
public class FTTag extends DBOFiletype {
	public FTTag() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTTag.class, null, null, 4L);
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey(), Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
			.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO)
			.end();
	}
}
