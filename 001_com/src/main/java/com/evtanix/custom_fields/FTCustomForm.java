/*
 * Defines the filetype of custom form records, passing 8L to the DBOFiletype constructor. It
 * grants the same rights as FTCustomField: READ for ProjectReaders, and INSERT, UPDATE, REDO_TREE,
 * SET_ND and SET_ORDNO for Manager.
 */
package com.evtanix.custom_fields;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTCustomForm extends DBOFiletype {

    public FTCustomForm() {
        super(8L);

        acl().addAccess("item0", SrvApiConsts.Groups.ProjectReaders, Consts.AccessType.READ)
        .addAccess("item1", SrvApiConsts.Groups.Manager, Consts.AccessType.INSERT)
        .addAccess("item2", SrvApiConsts.Groups.Manager, Consts.AccessType.UPDATE)
        .addAccess("item3", SrvApiConsts.Groups.Manager, Consts.AccessType.REDO_TREE)
        .addAccess("item4", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ND)
        .addAccess("item5", SrvApiConsts.Groups.Manager, Consts.AccessType.SET_ORDNO).end();
    }

}
