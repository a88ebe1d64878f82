package com.beldevex.dbo;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.List;
import java.util.Map;

/**
 * Runs each DBOUpgProcedure whose key has no DBOVersion entry yet, then records it.
 */
public class ExDBOAUpgProcedures extends DBOActualizer {

	public ExDBOAUpgProcedures() {
		super(false, IBasicServer.Mode.Running);
	}

	@Override
	public void actualize(List<IDBObject> dbos) {
		ISrvSmartTran tran = ApiStack.getInterface(ISrvSmartTran.class);
		DBOVersion.DBVersionBL bl = tran.instantiateBL(DBOVersion.DBVersionBL.class);
		Map<String, Integer> versions = bl.getMap();
		for (IDBObject dbo : dbos) {
			String key = (String) dbo.getKey();
			if (versions.containsKey(key))
				continue;
			try {
				((DBOUpgProcedure) dbo).getProcedure().run();
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			bl.update(false, key, DBOUpgProcedure.DONE_VERSION);
			ISrvSmartTranFactory.Helper.commit();
		}
	}
}
