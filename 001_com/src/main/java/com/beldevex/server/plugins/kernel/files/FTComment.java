/*
 * Defines the comment filetype, stored under the SYSTEM_DATA key and declared as an INNER_TYPE of
 * FTFile, and builds its access list once in the constructor. Project readers may read comments,
 * while team members, owners and assignees may insert them.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;

public class FTComment extends DBOFiletype {

	public FTComment() {
		super(ReservedKeys.SYSTEM_DATA.getKey(), FTComment.class, FTFile.class, ExtensionMode.INNER_TYPE, 65536L);
		setAccess();
	}
	
	private void setAccess(){
		// Moderators, managers and the comment's own author (matched through the TFile.owner
		// column of FTFile) each receive UPDATE, SET_ND and REDO_TREE. No entry grants SET_ORDNO,
		// and the end() call closes the chain.
		acl()

				.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)//доступ на чтение расшаренный всем имеющим доступ к проекту
				
				.addAccess("item1", ReservedKeys.GRP_TEAM_MEMBERS.getKey(), AccessType.INSERT)//участники проекта могут добавлять комментарии
				
				.addAccess("item2", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.UPDATE)
				.addAccess("item3", FTFile.class, TFile.owner, AccessType.UPDATE)
				.addAccess("item4", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.REDO_TREE)
				.addAccess("item5", FTFile.class, TFile.owner, AccessType.SET_ND)
				
				.addAccess("item6", ReservedKeys.GRP_OWNERS.getKey(), AccessType.INSERT)				
				.addAccess("item7", ReservedKeys.GRP_ASSIGNEES.getKey(), AccessType.INSERT)
				.addAccess("item8", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.SET_ND)
				.addAccess("item9", FTFile.class, TFile.owner, AccessType.REDO_TREE)
				
				.addAccess("item10", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
				.addAccess("item11", ReservedKeys.GRP_MANAGER.getKey(), AccessType.REDO_TREE)
				.addAccess("item12", ReservedKeys.GRP_MANAGER.getKey(), AccessType.SET_ND)
				.end();		
	}

}
