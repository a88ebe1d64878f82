/*
 * Adds the soap_enabled field to the TUser table of the user filetype on root, then unloads that
 * filetype by id through PrepareRoot. The first group argument is not a predefined group; it is a
 * Group built from the id of the filetype's owner field.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Upg_FTUser_soap_enabled extends DataPreparationProcedure{

    public Upg_FTUser_soap_enabled() {
        super(Upg_FTUser_soap_enabled.class.getName());
    }

    @Override
    public void run() throws Exception {
        
        IFiletype ft = Helper.getFiletype(FTUser.class);
        
        long tabId = ft.getTables().get(TUser.class.getName()).getId();
        
        long ownerId = ft.getField(TFile.owner.getName()).getId();
        
        // The Group's id is a field id (the owner field's), with null as its second argument,
        // instead of one of the SrvApiConsts.Groups constants.
        SrvApiConsts.Group grp = new SrvApiConsts.Group(ownerId, null);
        
        DPPHelper.addField(tabId, TUser.soap_enabled, SrvApiConsts.ReservedKeys.ROOT.getKey(), grp, null);
        
        // Unloading comes after addField. Moving it earlier would unload the filetype before the
        // new field is added.
        PrepareRoot.unloadFiletype(ft.getId());
    }
    
    
}
