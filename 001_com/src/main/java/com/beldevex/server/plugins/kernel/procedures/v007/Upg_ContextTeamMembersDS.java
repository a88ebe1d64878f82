/*
 * Registers the user_name field of ContextTeamMembers' table on the root node, with TeamMembers as
 * the first group and null as the second. The field object is the FTF_NVARCHAR constant itself
 * rather than a wrapping Filetype.Field.Simple. As a result, no read or write flags are set in
 * this procedure.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upg_ContextTeamMembersDS extends DataPreparationProcedure {
    public Upg_ContextTeamMembersDS() {
        super(Upg_ContextTeamMembersDS.class.getName());
    }

    @Override
    public void run() throws Exception {
        FTF_NVARCHAR f = ContextTeamMembers.f_user_name;
        long tabId = Helper.getFiletype(ContextTeamMembers.class).getTables().get(ContextTeamMembers.Table.class.getName()).getId();
        PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.TeamMembers, null);
    }
}
