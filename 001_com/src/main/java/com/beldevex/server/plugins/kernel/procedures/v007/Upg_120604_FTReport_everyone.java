/*
 * Grants READ access on the report filetype to RegisteredUsers during data preparation. The
 * filetype id is resolved by class name through the meta API and handed to DPPHelper.addAccess.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upg_120604_FTReport_everyone extends DataPreparationProcedure{
    @Override
    public void run() throws Exception {
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
        Long ftId = meta.getFiletypeId(FTReport.class.getName());
        DPPHelper.addAccess(ftId, Consts.AccessType.READ, SrvApiConsts.Groups.RegisteredUsers.id);
    }
}
