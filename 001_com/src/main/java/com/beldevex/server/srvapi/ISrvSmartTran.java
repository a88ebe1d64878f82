package com.beldevex.server.srvapi;

import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ISmartTran;
import com.beldevex.utils.ApiStack;

/**
 * The server's transaction on the ApiStack.
 */
public interface ISrvSmartTran extends ISmartTran {

	/** Makes the coming commit a rollback. */
	void doNotCommit();

	public static class Helper {
		/** A business logic bound to the transaction of the ApiStack. */
		public static <T extends BusinessLogic> T instantiateBL(Class<T> cls) {
			return ApiStack.getInterface(ISrvSmartTran.class).instantiateBL(cls);
		}
	}
}
