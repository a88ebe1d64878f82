/*
 * Defines the filetype of custom-field definition records. Its ACL grants ProjectReaders read
 * access and grants Manager INSERT, UPDATE, REDO_TREE, SET_ND and SET_ORDNO rights, the same set
 * FTCustomForm uses. It also adds flag 8L.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTCustomField extends DBOFiletype {

    public FTCustomField() {
        acl().addAccess("item0", SrvApiConsts.Groups.ProjectReaders, Consts.AccessType.READ)
        .addAccess("item1", SrvApiConsts.Groups.Manager, Consts.AccessType.INSERT)
        .addAccess("item2", SrvApiConsts.Groups.Manager, Consts.AccessType.UPDATE)
        .addAccess("item3", SrvApiConsts.Groups.Manager, Consts.AccessType.REDO_TREE)
        .addAccess("item4", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ND)
        .addAccess("item5", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ORDNO).end();

        addFlags(8L);
    }
}
