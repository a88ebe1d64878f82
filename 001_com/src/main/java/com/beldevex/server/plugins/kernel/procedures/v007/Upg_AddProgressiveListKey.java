/*
 * Adds the ProgressiveList key field to the list's table on the root node as a write-denied simple
 * field, with Everyone as the first group and null as the second. Unlike the is_active procedure,
 * it resolves the filetype through Helper.getFiletype rather than the meta API.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upg_AddProgressiveListKey extends DataPreparationProcedure {

    public Upg_AddProgressiveListKey() {
        // Gives the superclass the fully qualified class name, where Upg_FTWorkflowPackage gives a
        // readable description.
        super(Upg_AddProgressiveListKey.class.getName());
    }

    @Override
    public void run() throws Exception {
        
        long tabId = Helper.getFiletype(ProgressiveList.class).getTables().get(ProgressiveList.Table.class.getName()).getId();
        
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(ProgressiveList.f_key.getFieldDef());
        f.setIsWriteDenied(true);
        PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.Everyone, null);
    }
}
