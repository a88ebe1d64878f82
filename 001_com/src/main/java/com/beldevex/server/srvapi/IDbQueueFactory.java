package com.beldevex.server.srvapi;

import com.beldevex.utils.ApiStack;

/**
 * Database queues by id (SrvApiConsts.ReservedKeys.SRV_*).
 */
public interface IDbQueueFactory {
	IDbQueue getDbQueue(long queueId);

	public static class Helper {
		public static IDbQueue getQueue(long queueId) {
			return ApiStack.getInterface(IDbQueueFactory.class).getDbQueue(queueId);
		}

		public static void cleanQueue(long queueId) {
			getQueue(queueId).clean();
		}
	}
}
