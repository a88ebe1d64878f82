/*
 * Defines the announcement filetype under the SYSTEM_DATA key, with no base type and no extension
 * mode. Its access list grants read to project readers and the same five write rights to both
 * moderators and managers: insert, update, tree redo, SET_ND and SET_ORDNO.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTAnnouncement
extends DBOFiletype
{

	public FTAnnouncement() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTAnnouncement.class, null, null, 0L);
		// Each grant gets its own label, item0 to item10, and end() closes the chained list that
		// acl() opened.
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
		.addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey()), Consts.AccessType.INSERT)
		.addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey()), Consts.AccessType.REDO_TREE)
		.addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey()), Consts.AccessType.SET_ORDNO)
		.addAccess("item6", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
		.addAccess("item7", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
		.addAccess("item8", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
		.addAccess("item9", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
		.addAccess("item10", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
		
		.end();

	}
}
