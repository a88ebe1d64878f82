/*
 * Defines the folder filetype. Its constructor registers it under the system-data key with a zero
 * flag argument, fills its access-control list and then adds one flag value. Project readers may
 * only read folders. Documentation writers, managers and extended executors each get the same five
 * rights: INSERT, UPDATE, REDO_TREE, SET_ND and SET_ORDNO.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTFolder extends DBOFiletype {

	public FTFolder(){
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTFolder.class, null, null, 0L);
		
		// Each addAccess call pairs an item key with a group id and one access type. The keys here
		// run from item0 to item15 without repeats, so a new entry belongs on the next unused key,
		// and end() closes the chain.
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
		 .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.INSERT)
		 .addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.UPDATE)
		 .addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.REDO_TREE)
		 .addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.SET_ND)
		 .addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey()), Consts.AccessType.SET_ORDNO)
	     
		 .addAccess("item6", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
		 .addAccess("item7", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		 .addAccess("item8", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
		 .addAccess("item9", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
		 .addAccess("item10", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
		 
		 .addAccess("item11", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey()), Consts.AccessType.INSERT)
		 .addAccess("item12", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey()), Consts.AccessType.UPDATE)
		 .addAccess("item13", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey()), Consts.AccessType.SET_ND)
		 .addAccess("item14", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey()), Consts.AccessType.SET_ORDNO)
		 .addAccess("item15", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EXECUTOR_EX.getKey()), Consts.AccessType.REDO_TREE)
		 
		 
	     .end();
		
		// The base constructor got 0L as its flag argument, so this call is where the folder's
		// flag bits are set, on top of whatever the base constructor itself sets.
		addFlags(2097152L);
	
	}
}
