/*
 * Turns on snapshot isolation and read-committed snapshot for the current SQL Server database, and
 * returns at once for any other database type. The database type and the shared JDBC connection
 * come from ApiStack, and the database name is the connection's catalog. The ALTER DATABASE
 * statements run with autocommit on. Whatever fails, nested finally blocks put the connection back
 * to manual commit and close the statement.
 */
package com.beldevex.server.plugins.kernel.procedures.v007;

import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.server.srvapi.IDatabaseInfo;
import com.beldevex.server.srvapi.UpgradeProcedure;
import com.beldevex.utils.ApiStack;

import java.sql.Connection;
import java.sql.Statement;

public class UPSetMSSQLIsolation extends UpgradeProcedure {

    @Override
    public void run() throws Exception {
        IDatabaseInfo dbInfo = (IDatabaseInfo)ApiStack.getInterface(IDatabaseInfo.class);
        if( !UpgradeRunner.DbType.MSSQL.equals(dbInfo.getDbType()) )
            return;
        
        Connection con = (Connection) ApiStack.getInterface(Connection.class);
        String dbName = con.getCatalog(); 

        Statement st = con.createStatement();
        try
        {
            // SQL Server refuses ALTER DATABASE inside a user transaction, so autocommit is
            // switched on before the statements run.
            con.setAutoCommit(true);
            try {
                st.execute("ALTER DATABASE ["+dbName+"] SET ALLOW_SNAPSHOT_ISOLATION ON");
                // ROLLBACK IMMEDIATE rolls back and disconnects other sessions, because
                // READ_COMMITTED_SNAPSHOT can only be changed when no other connection is active.
                st.execute("ALTER DATABASE ["+dbName+"] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                try {
                    st.execute("ALTER DATABASE ["+dbName+"] SET READ_COMMITTED_SNAPSHOT ON");
                } finally {
                    // This sits in a finally block so the database goes back to multi-user even
                    // when the snapshot change fails.
                    st.execute("ALTER DATABASE ["+dbName+"] SET MULTI_USER");
                }
            } finally {
                con.setAutoCommit(false);
            }
        }
        finally
        {
            st.close();
        }
        
    }

}
