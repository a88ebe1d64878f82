/*
 * Registers ProgressiveList's is_active field on the root node as a simple field that denies
 * writes. The table id comes from the filetype, found through the meta API, and the table's class
 * name. The field definition is copied from ProgressiveList.f_is_active. Everyone is passed as the
 * first group and null as the second.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class Upg_120514_ProgressiveList_as_active extends DataPreparationProcedure{
    @Override
    public void run() throws Exception {
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
        IFiletype ft = meta.getFiletype(ProgressiveList.class);
        long tabId = ft.getTables().get(ProgressiveList.Table.class.getName()).getId();
        
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(ProgressiveList.f_is_active.getFieldDef());
        // The write-deny flag must be set before addField, because the field object is handed over
        // fully built.
        f.setIsWriteDenied(true);
        PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
    }
}
