/*
 * Defines the documentation filetype, stored under the SYSTEM_DATA key, and builds its access list
 * in the constructor. Project readers may read it, and three groups (documentation writers,
 * managers and GRP_EXECUTOR_EX) each get the same five write rights. Unlike the comment and chat
 * types, no grant is tied to the file owner.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;

public class FTDocumentation extends DBOFiletype {

	public FTDocumentation() {
		// A null extendee class and null extension mode, together with 0, register this as a
		// standalone type rather than one nested under FTFile.
		super(ReservedKeys.SYSTEM_DATA.getKey(), FTDocumentation.class, null, null, 0);		
		setAccess();
		// The flag is added after the access list is built and is the only flag this type sets.
		addFlags(2097152L);
	}
	
	private void setAccess(){
		
		// Each of the three writing groups gets INSERT, UPDATE, REDO_TREE, SET_ND and SET_ORDNO,
		// so any of them can create, edit, reorder and restructure documentation.
		acl()
				.addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)//доступ на чтение расшаренный всем имеющим доступ к проекту
				.addAccess("item1", ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), AccessType.INSERT)
				.addAccess("item2", ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), AccessType.UPDATE)
				.addAccess("item3", ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), AccessType.REDO_TREE)
				.addAccess("item4", ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), AccessType.SET_ND)
				.addAccess("item5", ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), AccessType.SET_ORDNO)
				

				.addAccess("item6", ReservedKeys.GRP_MANAGER.getKey(), AccessType.INSERT)//менеджеры проекта имеют полный доступ на документацию по проекту
				.addAccess("item7", ReservedKeys.GRP_MANAGER.getKey(), AccessType.UPDATE)
				.addAccess("item8", ReservedKeys.GRP_MANAGER.getKey(), AccessType.SET_ND)
				.addAccess("item9", ReservedKeys.GRP_MANAGER.getKey(), AccessType.SET_ORDNO)
				.addAccess("item10", ReservedKeys.GRP_MANAGER.getKey(), AccessType.REDO_TREE)
				
				//the execution expert can edit the documentation
				.addAccess("item11", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.INSERT)
				.addAccess("item12", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.UPDATE)
				.addAccess("item13", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.SET_ND)
				.addAccess("item14", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.SET_ORDNO)
				.addAccess("item15", ReservedKeys.GRP_EXECUTOR_EX.getKey(), AccessType.REDO_TREE)
				.end();		
	}

}
