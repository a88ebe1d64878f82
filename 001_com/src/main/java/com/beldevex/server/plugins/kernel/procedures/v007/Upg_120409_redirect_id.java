/*
 * Adds the redirect_id field of the TFileDefaults table to the file filetype on the root node as a
 * data preparation step. The filetype comes from the meta API, and its table id is found by the
 * table's class name. PrepareRoot.addField receives ProjectReaders and Everyone as its two group
 * arguments.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upg_120409_redirect_id extends DataPreparationProcedure{

    @Override
    public void run() throws Exception {
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype ft = meta.getFiletype(FTFile.class);
        long tabId = ft.getTables().get(TFileDefaults.class.getName()).getId();
        PrepareRoot.addField(tabId, TFileDefaults.redirect_id,
                SrvApiConsts.ReservedKeys.ROOT.getKey(),
                SrvApiConsts.Groups.ProjectReaders, SrvApiConsts.Groups.Everyone);
    }
}
