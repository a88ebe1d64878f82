package com.beldevex.dbo;

import com.beldevex.server.srvapi.UpgradeProcedure;

/**
 * An upgrade procedure run once as a database object; its run is recorded in DBOVersion.
 */
public class DBOUpgProcedure implements IDBObject {
	/** Version recorded once the procedure ran. */
	public static final int DONE_VERSION = 1;

	private final UpgradeProcedure m_proc;

	public DBOUpgProcedure(UpgradeProcedure proc) {
		m_proc = proc;
	}

	public UpgradeProcedure getProcedure() {
		return m_proc;
	}

	public Object getKey() {
		return m_proc.getName();
	}

	public Class getActualizerClass() {
		return ExDBOAUpgProcedures.class;
	}

	public IDBObject[] getDependiencies() {
		return new IDBObject[0];
	}

	public IDBObject[] synthDBObjects() {
		return new IDBObject[0];
	}

	@Override
	public String toString() {
		return String.valueOf(getKey());
	}
}
