/*
 * Reuses the NextId table definition, with this class's name as the table name.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;

public class TBlobId extends NextId {

	public TBlobId() throws TableDef.EDBObjectException {
		super(TBlobId.class.getName());
	}

}
