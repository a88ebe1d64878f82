/*
 * Registers a filetype stored under the system data key and sets its access list. Project readers
 * may only read, while documentation writers, managers and the EXECUTOR_EX group each get insert,
 * update, redo-tree, set-ND and set-ORDNO rights.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTWiki extends DBOFiletype {
	public FTWiki() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTWiki.class, null, null, 0L);
		// Each addAccess call adds one grant, pairing a group key with one access type under its
		// own item key, item0 to item15, and end() closes the chain. A new grant goes before end()
		// with the next unused item key. Only the project readers group is granted READ here; the
		// other groups get only change rights.
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), Consts.AccessType.UPDATE)
			.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), Consts.AccessType.REDO_TREE)
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), Consts.AccessType.SET_ORDNO)
			.addAccess("item6", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT)
			.addAccess("item7", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
			.addAccess("item8", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item9", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO)
			.addAccess("item10", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
			.addAccess("item11", SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey(),Consts.AccessType.INSERT)
			.addAccess("item12", SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey(),Consts.AccessType.UPDATE)
			.addAccess("item13", SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey(),Consts.AccessType.SET_ND)
			.addAccess("item14", SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey(),Consts.AccessType.SET_ORDNO)
			.addAccess("item15", SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey(),Consts.AccessType.REDO_TREE)
			.end();
	}
}
