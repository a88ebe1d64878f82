package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.utils.ApiStack;

/**
 * Updates built-in reports only when data preparation procedures have already been completed
 */
public class UpgUpdateBuiltInReports extends com.beldevex.server.plugins.kernel.procedures.v006.UpgUpdateBuiltInReports {
    @Override
    public void run() throws Exception {
        ISODbInfo dbInfo = (ISODbInfo) ApiStack.getInterface(ISODbInfo.class);
        // While no data preparation procedure has completed, the inherited report update is
        // skipped.
        if (!dbInfo.getCompletedDataPreparationProcedures().isEmpty())
            super.run();
    }
}
