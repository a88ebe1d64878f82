package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;

/**
 * A chat is an inner type under FTFile. Anyone who can read the project reads it, and this ACL
 * lets only moderators, managers and the author change it.
 */
public class FTChat extends DBOFiletype {

	public FTChat() {
		// Same parent, extension mode and value 65536L as FTComment; the two flags added below are
		// what set chats apart from comments.
		super(ReservedKeys.SYSTEM_DATA.getKey(), FTChat.class, FTFile.class, ExtensionMode.INNER_TYPE, 65536L);
		setAccess();
		addFlags(524288L);		
		addFlags(1048576L);
	}
	
	private void setAccess(){
				
		// Author rights come from the owner column of the file row rather than from a group. Keys
		// item0 to item12 are each used once.
		acl()
			.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)//доступ на чтение расшаренный всем имеющим доступ к проекту

			.addAccess("item1", ReservedKeys.GRP_TEAM_MEMBERS.getKey(), AccessType.INSERT)//участники проекта могут добавлять чаты
			.addAccess("item2", ReservedKeys.GRP_ASSIGNEES.getKey(), AccessType.INSERT)//исполнители проекта могут добавлять чаты
			.addAccess("item3", ReservedKeys.GRP_OWNERS.getKey(), AccessType.INSERT)//владельцы проекта могут добавлять чаты
			
			//a user can update certain owned chat comment
			.addAccess("item4", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.UPDATE)//модераторы могут редактировать чаты
			.addAccess("item5", FTFile.class, TFile.owner, AccessType.UPDATE)//чат может редактировать автор
			.addAccess("item6", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.SET_ND)
			.addAccess("item7", FTFile.class, TFile.owner, AccessType.SET_ND)
			.addAccess("item8", ReservedKeys.GRP_MODERATOR.getKey(), AccessType.REDO_TREE)
			.addAccess("item9", FTFile.class, TFile.owner, AccessType.REDO_TREE)
			
			.addAccess("item10", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
			.addAccess("item11", ReservedKeys.GRP_MANAGER.getKey(), AccessType.SET_ND)
			.addAccess("item12", ReservedKeys.GRP_MANAGER.getKey(), AccessType.REDO_TREE)
			.end();
	}

}
