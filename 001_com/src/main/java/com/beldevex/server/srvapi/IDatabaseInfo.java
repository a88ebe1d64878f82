package com.beldevex.server.srvapi;

import com.beldevex.db.ddl.UpgradeRunner;

/**
 * Facts about the server's database.
 */
public interface IDatabaseInfo {
	String getIdentifierQuoteString();

	UpgradeRunner.DbType getDbType();
}
