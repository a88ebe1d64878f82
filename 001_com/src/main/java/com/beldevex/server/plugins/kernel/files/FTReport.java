/*
 * Defines a report filetype with no parent: managers may insert, update, set ND, set order numbers
 * and redo the tree, while project readers and registered users may only read.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTReport extends DBOFiletype {

	public FTReport() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTReport.class, null, null, 0x04);
		acl()
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT)
		.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
		.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
		.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO)
		.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
		.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
		.addAccess("item6", SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey(), Consts.AccessType.READ)
		.end();
		// The super call passed 0x04; removing 4 and adding 8 swaps that bit for 8 once the base
		// constructor has run.
		removeFlags(4L);
		addFlags(8L);
	}

	
}
