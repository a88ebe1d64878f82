/*
 * Registers the package filetype as system data, with no root type, no extension mode and zero
 * initial flags, then sets its access list and one extra flag value. Project readers may read.
 * Documentation writers, managers and extended executors may each insert, update, redo the tree,
 * set ND and set the order number. FTMove lists package among the types that a moved item may be
 * converted to or from, paired with folder, documentation, wiki and issues.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTPackage extends DBOFiletype{


    
    public FTPackage() {
        super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey()
                ,FTPackage.class
                ,null // root
                ,null
                ,0L
        );
        // Each entry pairs an item key with a reserved group id and one access type; the keys run
        // from item0 to item15 without repeats.
        acl()
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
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
        
        // Adds the flag value 2097152L on top of the zero passed to the constructor.
        addFlags(2097152L);
    }



    
}
