/*
 * Defines the topic file type under the system-data key together with its access list. Project
 * readers may read topics and team members may insert them. Moderators, managers and the topic's
 * owner may update, redo the tree and set ND.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTTopic extends DBOFiletype{
	
	public FTTopic() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTTopic.class
				, null, null, 65536L);
		// The owner rights are granted through the TFile.owner field of FTFile, not through a
		// group; end() closes the chain.
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
			.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_TEAM_MEMBERS.getKey(), Consts.AccessType.INSERT)
			.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey(), Consts.AccessType.UPDATE)
			.addAccess("item3", FTFile.class, TFile.owner, Consts.AccessType.UPDATE)
			.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey(), Consts.AccessType.REDO_TREE)
			.addAccess("item5", FTFile.class, TFile.owner, Consts.AccessType.REDO_TREE)
			.addAccess("item6", SrvApiConsts.ReservedKeys.GRP_MODERATOR.getKey(), Consts.AccessType.SET_ND)
			.addAccess("item7", FTFile.class, TFile.owner, Consts.AccessType.SET_ND)
			.addAccess("item8", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
			.addAccess("item9", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
			.addAccess("item10", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
			.end();
	}
	
}
