/*
 * Carries no data change of its own, since run() is empty. It only offers execAlter, which
 * prefixes caller-supplied SQL with "ALTER DATABASE" and the name of the current connection's
 * catalog. It runs the statement inside a pushed transaction scope and always releases the
 * statement container and the scope afterwards.
 */
package com.beldevex.server.plugins.kernel.procedures.v006;

import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.Stmt;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.sql.Connection;

public class DPPSetMSSQLIsolation extends DataPreparationProcedure {
	public DPPSetMSSQLIsolation() {
		super("DPPSetMSSQLIsolation");
	}

	@Override
	public void run() throws Exception {
	}

	// Runs "ALTER DATABASE <current catalog> <sql>" in its own transaction
	void execAlter(String sql) {
		try {
			// The push is paired with the pop in the outer finally, so the scope is removed even
			// when the ALTER fails; the Connection below is looked up only after this push.
			ISrvSmartTranFactory.Helper.push();
			try {
				IStmtContainer sc = SrvApiAlgs.getStmtContainer();
				try {
					Connection con = (Connection)ApiStack.getInterface(Connection.class);
					
					// The database name is the JDBC catalog of whichever Connection ApiStack
					// returns, not a fixed name.
					String dbName = con.getCatalog();
					
					Stmt stmt = sc.getStatement();
					// For catalog "Main" and sql "SET X", this gives "ALTER DATABASE Main SET X";
					// the parameter is reassigned, so the full text is what gets executed.
					sql = "ALTER DATABASE " + dbName + " " + sql;
					stmt.execute(sql, sql);
				} finally {
					// Closed before the scope is popped, so the statement is released while its
					// transaction scope still exists.
					sc.close();
				}
			} finally {
				ISrvSmartTranFactory.Helper.pop();				
			}
		} catch (Exception e) {
			// The method declares no checked exceptions, so any failure, including one from close
			// or pop, is passed to ApiAlgs.rethrowException.
			ApiAlgs.rethrowException(e);
		}
	}
}
