/*
 * Gives ProjectManagers READ access on the FTUserMembership filetype.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.ac.Consts.AccessType;

/**
 * The description is the full class name,
 * "com.beldevex.server.plugins.kernel.procedures.Upgrade_005_00".
 */
public class Upgrade_005_00 extends DataPreparationProcedure {

    public Upgrade_005_00() {
        super(Upgrade_005_00.class.getName());
    }

    @Override
    public void run() throws Exception {
        // The id comes from Helper.getFiletypeId instead of IMeta.getFiletype(...).getId(), and no
        // filetype is unloaded afterwards.
        DPPHelper.addAccess(Helper.getFiletypeId(FTUserMembership.class), AccessType.READ, Groups.ProjectManagers.id);
    }
}
