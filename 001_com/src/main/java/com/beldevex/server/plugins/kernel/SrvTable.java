package com.beldevex.server.plugins.kernel;

import com.beldevex.db.qbuilder.QTable;
import com.beldevex.server.srvapi.ISODbInfo;
import com.beldevex.utils.ApiStack;

/**
 * Query table of a registered entity; the physical name comes from the ISODbInfo on the
 * ApiStack.
 */
public class SrvTable extends QTable {

	/** @param tableDefClass TableDef class, whose name is the entity name */
	public SrvTable(Class tableDefClass) {
		this(tableDefClass, "");
	}

	public SrvTable(Class tableDefClass, String prefix) {
		this(tableDefClass.getName(), prefix);
	}

	public SrvTable(String entityName, String prefix) {
		super(ApiStack.getInterface(ISODbInfo.class).getTableDbName(entityName), prefix);
	}
}
