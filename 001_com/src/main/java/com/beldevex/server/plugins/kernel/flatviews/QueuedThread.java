/*
 * Runs one IThing: create, then feed it each queued object in order, then commit once the queue is
 * empty; any throwable triggers rollback. The queue is guarded by the manager's monitor, the same
 * lock QueuedCreator holds while feeding. The manager is told the thread finished whether it
 * succeeded or failed.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.srvapi.flatviews.IQueuedCreator.IThing;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ICheckInterrupted;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.logging.Log;

public class QueuedThread implements Runnable {

	public interface IManager {
		public abstract void threadFinished(QueuedThread qt);
	}

	protected IThing m_thing;
	protected Log m_log;
	protected Queue<Object> m_queue = new LinkedList<Object>();

	protected final IManager m_manager;

	public QueuedThread(IThing t, IManager m){
		m_thing = t;
		m_manager = m;
		m_log = ApiAlgs.getLog(this);
	}



	public void feed(Object obj) {
		synchronized (m_manager) {
			m_queue.add(obj);
		}
	}

	@Override
	public void run() {
		try {
			m_thing.create();
			for(;;){
				Object feedObject;
				synchronized (m_manager) {
					feedObject = m_queue.poll();
					// commit under the manager lock so no object can be fed in between
					if(null == feedObject) {
						m_thing.commit();
						break;
					}
				}
				// feed runs outside the lock so other objects can be queued meanwhile.
				m_thing.feed(feedObject);
			}
		} catch (Throwable e) {
			try {
				m_thing.rollback(e);
			} catch (Throwable t) {}
			// Interruptions, such as those from shutdownNow, are rolled back without logging.
			if(!ICheckInterrupted.Helper.isInterruptedException(e)){
				m_log.error("Exception in queued creation", e);
			}
		}
		m_manager.threadFinished(this);
	}

}
