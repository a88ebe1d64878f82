/*
 * Adds two filetype-id fields to the move table on root. newFiletypeId goes through DPPHelper with
 * null as the first group and Everyone as the second. oldFiletypeId is added as a read-denied
 * simple field with both groups null. The table id is looked up once and shared by both calls.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upg_FTMoveCollectionType extends DataPreparationProcedure{
    public Upg_FTMoveCollectionType() {
        super(Upg_FTMoveCollectionType.class.getName());
    }

    @Override
    public void run() throws Exception {
        long tabId = Helper.getFiletype(FTMove.class).getTables().get(FTMove.TMove.class.getName()).getId();
        DPPHelper.addField(tabId, FTMove.newFiletypeId, SrvApiConsts.ReservedKeys.ROOT.getKey(), null, SrvApiConsts.Groups.Everyone);
        Filetype.Field.Simple f = new Filetype.Field.Simple();
        f.setFieldDef(FTMove.oldFiletypeId);
        // Reads of oldFiletypeId are denied while newFiletypeId keeps its group access. The
        // read-deny flag is set before addField receives the field.
        f.setIsReadDenied(true);
        PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), null, null);
    }
}
