package com.beldevex.server.srvapi;

import com.beldevex.db.ddl.TableDef;

/**
 * Registration of tables and data preparation procedures, in order.
 */
public interface ISORegistration {
	void registerTableDef(TableDef td);

	void registerDataPreparationProcedure(DataPreparationProcedure dpp);
}
