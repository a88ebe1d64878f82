/*
 * Stores triggers as command rows whose data_id points at a blob holding a serialized trigger
 * definition. PQInsert writes a row with done set to 1. PQGet loads the triggers under a parent by
 * joining active files to trigger rows where done equals 1. It then reads each blob back into a
 * Filetype.Trigger.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;

public class TTrigger extends TCommand {
    public static class PQInsert extends PrepSql {
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TTrigger.class)
            .addCol(TBase.id)
            .addCol(TBase.parent_id)
            .addCol(TCommand.data_id)
            .addCol(TCommand.done));
        }

        /**
         * Values are bound with setObject, so the longs are boxed. done is always written as 1,
         * the value PQGet filters on, so a trigger inserted here is found by that query while its
         * file is active.
         */
        public static void exec(long id, long idParent, long idData){
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQInsert.class);
                ps.setObject(1, id);
                ps.setObject(2, idParent);
                ps.setObject(3, idData);
                ps.setObject(4, 1);
                ps.execute();
            } finally {
                sc.close();
            }
        }
    }

    public static class PQGet extends PrepSql {
        public QStatement buildSql() {
            // Two parameters, in where order: the file's parent id, then the done value. Result
            // columns are the file id, the file name and data_id, in that order.
            return new QSelect()
            .joinLast(new FTFile.ActiveFiles("F")
                .addCol(TFile.id)
                .addCol(TFile.name))
                .joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TBase.id.getName(), 
                        new SrvTable(TTrigger.class, "Trg")
                .addCol(TCommand.data_id)
                )
                .where(new WhereClause()
                .andCompare("F", TCollection.parent_id.getName(), "=")
                .andCompare("Trg", TCommand.done.getName(), "="));
        }

        /**
         * Returns the triggers under the given parent, each with its id set from its file id, or
         * an empty array when none match. Any exception, such as a failed blob read or a cast of
         * an object that is not a Filetype.Trigger, is passed to ApiAlgs.rethrowException. The
         * container is closed either way.
         */
        public static Filetype.Trigger[] exec(long id)
        {
            Filetype.Trigger[] res = null;
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQGet.class);
                ps.setLong(1, id);
                ps.setObject(2, 1);

                ResSet rs = ps.executeQuery();
                ArrayList<Filetype.Trigger> list = new ArrayList<Filetype.Trigger>();
                IBlobData.IBlobDataRW bd = SrvApiAlgs.getIBlobData().getInternalRW();
                while (rs.next()){
                    // trigger definition is stored as a serialized VObject blob
                    VObject vObj = VObject.loadFromStream(bd.readData(rs.getLong(3)));
                    Filetype.Trigger tr = (Filetype.Trigger) VObject.getObject(vObj);
                    tr.setId(rs.getLong(1));
                    list.add(tr);
                }
                res = list.toArray(new Filetype.Trigger[list.size()]);
            } catch (Exception e) {
                ApiAlgs.rethrowException(e);
            } finally {
                sc.close();
            }
            return res;
        }

    }

}
