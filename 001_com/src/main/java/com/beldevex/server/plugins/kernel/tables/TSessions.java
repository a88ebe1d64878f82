/*
 * Records login sessions as a VARCHAR session string, the id of the user's file and a creation
 * time. Statements insert a session, look one up by its string, list a user's sessions, and delete
 * one. The session string is the primary key, so each string maps to at most one row and inserting
 * it twice fails.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.srvapi.SrvApiAlgs;

public class TSessions extends TableDef {
    static final FieldDef session = FieldDef.createStringField("session", FieldDef.ColumnType.VARCHAR, 64, true, null);
    static final FieldDef user_id = TFile.createRefField("user_id");
    static final FieldDef creation_time = FieldDef.createScalarField("creation_time", FieldDef.ColumnType.LONG, true);
    
    static public class PQInsert extends PrepSql {
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(TSessions.class)
                .addCol(session)
                .addCol(user_id)
                .addCol(creation_time));
        }
        
        /**
         * Parameters follow the addCol order: session string, user id, creation time. The creation
         * time is whatever long the caller passes; no clock is read here.
         */
        static public void exec(String sess, long id, long creationTime){
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQInsert.class);
                ps.setObject(1, sess);
                ps.setLong(2, id);
                ps.setLong(3, creationTime);
                
                ps.execute();
            } finally {
                sc.close();
            }
        }
    }
    
    static public class PQGet extends PrepSql {
        @Override
        public QStatement buildSql() {
            // Binds the session string as its only parameter. Column 1 is user_id and column 2 is
            // creation_time; there is at most one row, because session is the key.
            return new QSelect()
            .joinLast(new SrvTable(TSessions.class)
                .addCol(user_id)
                .addCol(creation_time))
            .where(new WhereClause()
                .andCompare("", session.getName(), "="));
        }
    }
    
    static public class PQGetUsrSessions extends PrepSql {
        @Override
        public QStatement buildSql() {
            // Binds a user id and returns every session of that user as the session string and
            // creation time.
            return new QSelect()
            .joinLast(new SrvTable(TSessions.class)
                .addCol(session)
                .addCol(creation_time))
            .where(new WhereClause()
            .andCompare("", user_id.getName(), "="));
        }
    }
    
    static public class PQDelete extends PrepSql {
        @Override
        public QStatement buildSql() {
            return new QDelete(new SrvTable(TSessions.class))
            .where(new WhereClause()
                .andCompare("", session.getName(), "="));
        }
        /**
         * Deletes by the session key, so at most one row goes and the user's other sessions stay.
         */
        static public void exec(String sess){
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try {
                PrepStmt ps = sc.prepareStatement(PQDelete.class);
                ps.setObject(1, sess);
               
                ps.execute();
            } finally {
                sc.close();
            }
        }
    }
    
    /**
     * Steps take fixed numbers 1 to 7 rather than counting from getVersion(). The foreign key
     * created at step 5 is dropped at step 6.
     */
    public TSessions() {
        addField(1, session);
        addField(2, user_id);
        addField(3, creation_time);
        
        addPrimaryKey(4, "pk", new String[]{session.getName()});
        addForeignKey(5, "fk_user", new String[]{user_id.getName()}, TFile.class.getName(), "pk_id", false);
        
        // the user foreign key is replaced by a plain index
        deleteIndex(6, "fk_user");
        addIndex(7, "idx_user", new String[]{this.user_id.getName()}, false, true);
    }
}
