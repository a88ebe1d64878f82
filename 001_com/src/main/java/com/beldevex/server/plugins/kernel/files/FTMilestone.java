/*
 * Declares a file type under the system-data reserved key that project readers may read, while
 * every write right goes to the workflow managers group. Access and flags are fixed in the
 * constructor.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTMilestone extends DBOFiletype { 
	public FTMilestone() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTMilestone.class, null, null, 32L);
		// SET_ND and SET_ORDNO come before REDO_TREE here, and each item key is still distinct,
		// item0 to item5.
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ) 
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.INSERT) 
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.UPDATE) 
			.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.SET_ND) 
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.SET_ORDNO)
			.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.REDO_TREE) 
			.end();
		// Flag 64 is added after the access list, and nothing is removed.
		addFlags(64L);
	} 
	 
}
