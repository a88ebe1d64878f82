/*
 * Runs IThing creation jobs on a fixed thread pool and passes every fed object to each job that is
 * still registered. submit wraps a thing in a QueuedThread, registers it and hands it to the
 * executor. feedThings adds an object to the queue of every registered thread, and a thread
 * removes itself through threadFinished. This object's monitor guards the list and each thread's
 * queue. start must run before submit, since it creates the executor.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.srvapi.flatviews.IQueuedCreator;
import com.beldevex.server.srvapi.flatviews.IQueuedCreator.IThing;
import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

public class QueuedCreator implements IQueuedCreator, QueuedThread.IManager {

	List<QueuedThread> m_threads = new ArrayList<QueuedThread>();

	/**
	 * Only start reads this, so a change takes effect at the next start.
	 */
	private int m_maxThreads = 4;

	private ExecutorService m_executor;

	protected Log m_log = ApiAlgs.getLog(this);

	@Override
	public <T> Future<T> submit(IThing t, T result) {
		Future<T> future;
		synchronized (this) {
			// The thread is registered before it is submitted, so objects fed before it begins
			// running still reach its queue.
			QueuedThread qt = new QueuedThread(t, this);
			m_threads.add(qt);
			future = m_executor.submit(qt, result);
		}
		return future;
	}

	@Override
	public void feedThings(Object obj) {
		synchronized (this) {
			for (QueuedThread qt : m_threads)
				qt.feed(obj);
		}
	}

	@Override
	public int getMaxThreads() {
		return m_maxThreads;
	}

	@Override
	public void setMaxThreads(int value) {
		m_maxThreads = value;
	}

	@Override
	public void start() {
		m_executor=Executors.newFixedThreadPool(m_maxThreads);

	}

	@Override
	public void stop() {
		// shutdownNow interrupts running jobs and drops queued ones; stop then waits up to 600
		// seconds.
		m_executor.shutdownNow();
		try {
			m_executor.awaitTermination(600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			ApiAlgs.rethrowException(e);
		}
		if(!m_executor.isTerminated())
			m_log.error("Note: not all tasks have been terminated");
		synchronized (this) {
			m_threads.clear();
		}
	}

	@Override
	public void threadFinished(QueuedThread qt) {
		synchronized (this) {
			m_threads.remove(qt);
		}
	}



}
