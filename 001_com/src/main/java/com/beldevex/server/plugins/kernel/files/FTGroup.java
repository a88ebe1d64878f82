/*
 * Defines the group filetype under the ground reserved key with its own reserved filetype id. In
 * its ACL, registered users read and managers hold INSERT, UPDATE, REDO_TREE, SET_ND and
 * SET_ORDNO, and the constructor then adjusts its flags.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTGroup extends DBOFiletype {	

    public FTGroup(){
        super(SrvApiConsts.ReservedKeys.GROUND.getKey(), FTGroup.class, null, null, 0x4L, Long.valueOf(SrvApiConsts.ReservedKeys.FILETYPE_GROUP.getKey()));
        
        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey()), Consts.AccessType.READ)
             .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.INSERT)
             .addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.UPDATE)
             .addAccess("item3", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.REDO_TREE)
             .addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ND)
             .addAccess("item5", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.SET_ORDNO)
             .end();
        
        // The constructor passed 0x4 as its flag value, so removing 4 clears that bit again before
        // 8 is added; dropping or reordering either call changes the final flag set.
        removeFlags(4L);
        addFlags(8L);        
    }
}
