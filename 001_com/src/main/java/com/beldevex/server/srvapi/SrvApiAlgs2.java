package com.beldevex.server.srvapi;

import com.beldevex.db.dml.IStmtContainer;

/**
 * The SrvApiAlgs helpers typed to interfaces.
 */
public class SrvApiAlgs2 {

	public static ISrvSmartTran getIServerTran() {
		return SrvApiAlgs.getIServerTran();
	}

	public static IStmtContainer getStmtContainer() {
		return SrvApiAlgs.getStmtContainer();
	}
}
