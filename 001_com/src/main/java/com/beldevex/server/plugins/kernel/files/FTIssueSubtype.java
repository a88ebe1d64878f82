/*
 * Declares a file type under the system-data reserved key that registered users may read and only
 * the manager group may change. The constructor sets the access list first and the flags after it,
 * so every instance is set up alike.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTIssueSubtype extends DBOFiletype { 
	public FTIssueSubtype() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTIssueSubtype.class, null, null, 4L);
		// Each grant needs its own item key, item0 to item5, and end() closes the chain that acl()
		// starts.
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey(), Consts.AccessType.READ) 
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT) 
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE) 
			.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE) 
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO) 
			.end();
		// After the access list, flag 4 is removed and then flag 8 is added.
		removeFlags(4L);
		addFlags(8L);
	} 
	 
}
