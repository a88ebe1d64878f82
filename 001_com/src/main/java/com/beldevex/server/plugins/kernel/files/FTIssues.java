/*
 * Declares a file type under the system-data reserved key that project readers may read, while the
 * manager group may insert, update, redo the tree, and set ND and ORDNO. Access and flags are
 * fixed in the constructor.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

/**
 * File Type is used to store files with issues
 *
 */
public class FTIssues extends DBOFiletype { 
	public FTIssues() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTIssues.class, null, null, 32L);
		// Six grants with distinct item keys, item0 to item5, closed by end().
		acl() 
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT) 
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE) 
			.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE) 
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO) 
			.end();
		// Comes after the access list. No removeFlags call is made, so flag 2097152 is added to
		// whatever flags the parent constructor left.
		addFlags(2097152L);
	} 
	 
}
