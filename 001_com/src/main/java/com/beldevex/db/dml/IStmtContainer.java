package com.beldevex.db.dml;

/**
 * Makes statements on one connection and closes them, with their result sets, in close(); the
 * connection itself stays open.
 */
public interface IStmtContainer {
	PrepStmt prepareStatement(Class<? extends PrepSql> cls);

	PrepStmt prepareStatement(Class<? extends PrepSql> cls, int resultSetType, int resultSetConcurrency);

	PrepStmt prepareStatement(String sql);

	Stmt getStatement();

	/** Prepares cls, binds id as its only parameter and runs the query. */
	ResSet executeQuery(Class<? extends PrepSql> cls, long id);

	void close();
}
