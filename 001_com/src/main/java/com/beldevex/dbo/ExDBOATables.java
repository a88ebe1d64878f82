package com.beldevex.dbo;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and upgrades the tables put as database objects, through the UpgradeRunner and
 * Connection of the ApiStack. The table's stored version is its DBO version.
 */
public class ExDBOATables extends DBOActualizer {

	public ExDBOATables() {
		super(true, IBasicServer.Mode.Upgrade);
	}

	@Override
	public void actualize(List<IDBObject> dbos) {
		UpgradeRunner runner = ApiStack.getInterface(UpgradeRunner.class);
		List<TableDef> tds = new ArrayList<TableDef>();
		for (IDBObject dbo : dbos) {
			TableDef td = (TableDef) dbo;
			runner.register(td);
			tds.add(td);
		}
		try {
			runner.upgrade(ApiStack.getInterface(Connection.class), tds);
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
	}
}
