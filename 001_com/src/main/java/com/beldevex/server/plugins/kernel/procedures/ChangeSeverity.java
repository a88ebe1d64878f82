/*
 * Rewrites the severity of every TFileWorkflow row onto a new scale. run selects each row's id and
 * severity and maps the old value through convertSeverity. It queues one update per row in a
 * single batch keyed by id. The statement container is closed in a finally block whether or not
 * this succeeds.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiAlgs;

public class ChangeSeverity extends DataPreparationProcedure {

    public ChangeSeverity() {
        super("UpgradeSeverity");
    }

    /**
     * Selects id then severity, so run reads id as column 1 and severity as column 2.
     */
    public static class PQGetSeverities extends PrepSql{

        @Override
        public QStatement buildSql() {
            return new QSelect().joinLast(new SrvTable(TFileWorkflow.class)
                    .addCol(TBase.id)
                    .addCol(TFileWorkflow.severity));
        }
        
        
        public static ResSet exec(IStmtContainer sc) {
            PrepStmt ps = sc.prepareStatement(PQGetSeverities.class);
            return ps.executeQuery();
        }
    }

    /**
     * Parameter 1 is the new severity and parameter 2 is the id in the where clause.
     */
    public static class PQSetSeverity extends PrepSql{

        @Override
        public QStatement buildSql() {
            return new QUpdate(new SrvTable(TFileWorkflow.class)
                   .addCol(TFileWorkflow.severity))
                   .where(new WhereClause().andCompare("", TBase.id.getName(), "="));
        }
    }

    @Override
    public void run() throws Exception {
        StmtContainer sc = SrvApiAlgs.getStmtContainer();
        try {
            ResSet rs = PQGetSeverities.exec(sc);
            PrepStmt ps = sc.prepareStatement(PQSetSeverity.class);
            // Because the do-while sits inside this if, an empty table adds nothing and
            // executeBatch is never called.
            if(rs.next()) {
                do {
                    ps.setObject(1, convertSeverity(rs.getInt(2)));
                    ps.setLong(2, rs.getLong(1));
                    ps.addBatch();
                } while(rs.next());
                ps.executeBatch();
            }
        }finally{
            sc.close();
        }
        
    }

    /**
     * Maps ranges: up to 10 gives 950, 11 to 100 gives 800, 101 to 1000 gives 500, and anything
     * above gives 150. For example, 50 becomes 800 and 5000 becomes 150.
     */
    private int convertSeverity(int value) {
        int res;
        if (value <= 10)
            res = 950;
        else if (value <= 100)
            res = 800;
        else if (value <= 1000)
            res = 500;
        else
            res = 150;
        return res;
    }

}
