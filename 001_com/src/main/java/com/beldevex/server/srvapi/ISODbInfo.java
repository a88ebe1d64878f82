package com.beldevex.server.srvapi;

import java.util.Collection;

/**
 * Names the server object keeps about the schema.
 */
public interface ISODbInfo {
	/** Physical table name of an entity, ready to paste into SQL. */
	String getTableDbName(String entityName);

	/** Names of the data preparation procedures already run. */
	Collection<String> getCompletedDataPreparationProcedures();
}
