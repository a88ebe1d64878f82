/*
 * Registers the project file type with its access rules: project readers may read, and managers
 * may insert, update, redo the tree, set ND and set ordering numbers. Unlike the recovery types,
 * it passes no parent type and no extension mode.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTProject extends DBOFiletype{
    
    public FTProject() {
        super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTProject.class, null, null, 32L );
        acl()
            .addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
            .addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT)
            .addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
            .addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
            .addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND) 
            .addAccess("item5", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO)
            .end();
        // Flags are added after the ACL chain has been closed, given as a plain numeric value.
        addFlags(2097152L);
        
    }
}
