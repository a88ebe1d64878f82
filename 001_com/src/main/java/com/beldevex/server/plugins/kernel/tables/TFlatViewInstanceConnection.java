/*
 * Maps a file to flat view instances, one row per file and flat view definition, with statements
 * to read, add and remove those rows. Each exec borrows a statement container from SrvApiAlgs,
 * prepares the statement class whose buildSql describes the query, and binds parameters by
 * position. Positions follow the order in which buildSql added columns or where comparisons. Each
 * exec closes the container in a finally block. The composite primary key on file_id and
 * flat_view_def_id lets a file hold at most one instance per definition, so a second insert for
 * the same pair fails rather than adding a row.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;

import java.util.ArrayList;
import java.util.List;

public class TFlatViewInstanceConnection extends TableDef {
    
    public static class PQGet extends PrepSql{
        @Override
        public QStatement buildSql() {
            QSelect res = new QSelect()
            .joinLast(new SrvTable(TFlatViewInstanceConnection.class)
                    .addCol(flat_view_def_id)
                    .addCol(instance_id)
                    .addCol(instance_version))
            .where(new WhereClause()
                    .andCompare("", file_id.getName(), "="));
            return res;
        }
        /**
         * Returns every flat view instance linked to fileId, or an empty list when there are none.
         * Result columns come back in buildSql order: 1 is flat_view_def_id, 2 is instance_id and
         * 3 is instance_version. holderId is not read from the row but copied from the argument,
         * since the where clause makes them equal.
         */
        public static List<IFlatViewFileSystemConnector.InstanceInfo> exec(long fileId) {
            ArrayList<IFlatViewFileSystemConnector.InstanceInfo> res = new ArrayList<IFlatViewFileSystemConnector.InstanceInfo>();
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQGet.class);
                ps.setLong(1, fileId);
                
                ResSet rs = ps.executeQuery();
                while(rs.next()){
                    IFlatViewFileSystemConnector.InstanceInfo ii = new IFlatViewFileSystemConnector.InstanceInfo();
                    
                    ii.holderId = fileId;
                    ii.flatViewDefId = rs.getLong(1);
                    ii.instanceId = rs.getLong(2);
                    ii.instanceVersion = rs.getInt(3);
                    
                    res.add(ii);
                }
            } finally {
                sc.close();
            }
            return res;
        }
    }
    
    public static class PQInsert extends PrepSql{
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TFlatViewInstanceConnection.class)
            .addCol(file_id)
            .addCol(flat_view_def_id)
            .addCol(instance_id)
            .addCol(instance_version));
        }
        /**
         * Parameters 1 to 4 follow the addCol order in buildSql (file_id, flat_view_def_id,
         * instance_id, instance_version), so holderId is stored as file_id.
         */
        public static void exec(IFlatViewFileSystemConnector.InstanceInfo value) {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQInsert.class);
                ps.setLong(1, value.holderId);
                ps.setLong(2, value.flatViewDefId);
                ps.setLong(3, value.instanceId);
                ps.setObject(4, value.instanceVersion);
                ps.execute();
            } finally {
                sc.close();
            }
        }
    }

    public static class PQDelete extends PrepSql{
        @Override
        public QStatement buildSql() {
            return new QDelete(new SrvTable(TFlatViewInstanceConnection.class))
            .where(new WhereClause()
                    .andCompare("", file_id.getName(), "=")
                    .andCompare("", flat_view_def_id.getName(), "="));
        }
        /**
         * Removes the one link for this file and definition; both primary key columns are bound,
         * so links to other definitions on the same file stay. A pair with no row changes nothing.
         */
        public static void exec(long fileId, long flatViewDefId) {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQDelete.class);
                ps.setLong(1, fileId);
                ps.setLong(2, flatViewDefId);
                ps.execute();
            } finally {
                sc.close();
            }
        }
    }
    
    public static final FieldDef file_id = FieldDef.createScalarField("file_id", FieldDef.ColumnType.LONG, true);
    public static final FieldDef instance_id = FieldDef.createScalarField("instance_id", FieldDef.ColumnType.LONG, true);
    public static final FieldDef instance_version = FieldDef.createScalarField("instance_version", FieldDef.ColumnType.INT, true);
    public static final FieldDef flat_view_def_id = FieldDef.createScalarField("flat_view_def_id", FieldDef.ColumnType.LONG, true);
    
    /**
     * Each schema step takes the next number after the previous one, starting just past
     * getVersion(). For example, if getVersion() returns 0, the fields take 1 to 4, the primary
     * key 5 and the foreign key 6.
     */
    public TFlatViewInstanceConnection() {
        int v = getVersion();
        addField(++v, file_id);
        addField(++v, instance_id);
        addField(++v, instance_version);
        addField(++v, flat_view_def_id);
        
        addPrimaryKey(++v, "pk", new String[]{file_id.getName(), flat_view_def_id.getName()});
        // file_id must name an existing row of TFile through its pk_id key.
        addForeignKey(++v, "fk_file", new String[]{file_id.getName()}, TFile.class.getName(), "pk_id", false);
    }
}
