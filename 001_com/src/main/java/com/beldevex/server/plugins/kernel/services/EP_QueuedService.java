package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IDbQueue;
import com.beldevex.server.srvapi.IDbQueueFactory;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

/**
 * A service that works off a DB queue. Each cycle takes the first item of the queue into m_item,
 * runs doCycle, removes the item and commits, all in one transaction. An item whose doCycle fails is
 * logged and removed in a transaction of its own, so it does not block the queue.
 */
public class EP_QueuedService extends Service {

	private final long m_queueId;

	/**
	 * The current queue item while doCycle runs.
	 */
	protected Object m_item;

	public EP_QueuedService(long queueId) {
		m_queueId = queueId;
	}

	/**
	 * Id of the queue (and of the service).
	 */
	public long getId() {
		return m_queueId;
	}

	IDbQueue getQueue() {
		IDbQueueFactory qf = ApiStack.getInterface(IDbQueueFactory.class);
		return qf.getDbQueue(m_queueId);
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void finit() {
		super.finit();
	}

	@Override
	protected boolean cycle() throws Throwable {
		m_item = getQueue().peek(0);
		if (null == m_item)
			return false;
		try {
			initCycle();
			try {
				doCycle();
				getQueue().remove(0);
				commitCycle();
			} finally {
				finitCycle();
			}
		} catch (Throwable t) {
			ApiAlgs.getLog(this).error("Queue item skipped: " + m_item, t);
			restartTran();
			getQueue().remove(0);
			commitCycle();
		} finally {
			m_item = null;
		}
		return true;
	}

	@Override
	public int getCyclePauseMs() {
		return 500;
	}
}
