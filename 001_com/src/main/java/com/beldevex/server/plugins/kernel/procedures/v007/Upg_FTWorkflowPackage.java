/*
 * Creates the FTWorkflowPackage filetype under the system-data node and adds its TWorkflow table
 * definition. It then gives that table one required versioned-blob field, wf_data, and grants
 * RegisteredUsers READ on the filetype. The steps depend on each other in order: the filetype id
 * is needed to create the table definition file, and the table id is needed to add the field. The
 * superclass receives a readable description instead of the class name used by the other
 * procedures in this package.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.procedures.DPPHelper;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class Upg_FTWorkflowPackage extends DataPreparationProcedure{

    public Upg_FTWorkflowPackage() {
        super("Create FTWorkflowPackage filetype");
    }

    @Override
    public void run() throws Exception {
        // The returned filetype id is used both as the parent of the table definition and as the
        // resource for the READ grant at the end.
        long ftId = PrepareRoot.createFiletype(null, 
                SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), 
                FTWorkflowPackage.class.getName(), null, null, 
                8L);
        
        // The table definition file is an FTFiletype.FTTableDef record whose name is the TWorkflow
        // class name, the same key other procedures use with getTables().get to find a table.
        long tabId = Helper.createFile(ftId, 
                FTFiletype.FTTableDef.class, 
                new NamedVar[]{
                    new NamedVar(TFile.name.getName(), FTWorkflowPackage.TWorkflow.class.getName())
        });
        
        // Only the name is copied from wf_data, not a whole field definition. Setting
        // mustHaveValue makes the blob field required.
        Filetype.Field.VersionedBLOB f = new Filetype.Field.VersionedBLOB();
        f.setName(FTWorkflowPackage.wf_data.getName());
        f.setMustHaveValue(true);
        PrepareRoot.addField(tabId, f);
        DPPHelper.addAccess(ftId, Consts.AccessType.READ, SrvApiConsts.Groups.RegisteredUsers.id);
    }

}
