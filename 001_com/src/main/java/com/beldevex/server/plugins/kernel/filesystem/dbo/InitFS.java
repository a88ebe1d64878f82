/*
 * Upgrade step that runs filesystem initialization at most once per completion record: inside the
 * server's Running mode it returns early if the procedure's class name is already listed as
 * completed, otherwise it runs it, appends it to the data-preparation-procedure table and commits
 * the server transaction.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.server.plugins.kernel.BasicServer;
import com.beldevex.server.plugins.kernel.procedures.InitializeFilesystem;
import com.beldevex.server.plugins.kernel.tables.EntityJournal;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.server.srvapi.ISOQuery;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.UpgradeProcedure;
import com.beldevex.utils.ApiStack;

import java.sql.Connection;
import java.util.Arrays;

public class InitFS extends UpgradeProcedure {

    public void run() throws Exception {
        final IBasicServer bs = (IBasicServer) ApiStack.getInterface(IBasicServer.class);

        bs.enterMode(IBasicServer.Mode.Running);
        try{
            final ISODbInfo dbInfo = ApiStack.getInterface(ISODbInfo.class);
            // The early return still passes through the finally block, so the mode entered above
            // is left.
            if (dbInfo.getCompletedDataPreparationProcedures().contains(InitializeFilesystem.class.getName()))
                    return;

            InitializeFilesystem ifs = new InitializeFilesystem("");
            ifs.run();

            final ISOQuery soq = (ISOQuery) ApiStack.getInterface(ISOQuery.class);
            final EntityJournal dppEntity = (EntityJournal) (Object) soq.getEntity(BasicServer.DPP_TABLE);
            Connection con = (Connection) ApiStack.getApi().getIntfImplementor(Connection.class);

            // Records the executed procedure as a one-element list, using the connection obtained
            // above and the table's database name.
            dppEntity.add(con, dbInfo.getTableDbName(BasicServer.DPP_TABLE), Arrays.asList(new DataPreparationProcedure[]{ifs}));
            
            // The commit comes only after both the initialization and its record.
            SrvApiAlgs.getIServerTran().commit();
            
        }finally{
            // Runs on return or exception, pairing every enterMode with leaveMode.
            bs.leaveMode();
        }
        
    }
}
