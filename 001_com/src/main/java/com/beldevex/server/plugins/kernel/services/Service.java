package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

/**
 * Base of the services. The thread enters Running mode of the server that started the service
 * (this pushes a transaction), calls init, then repeats cycles until it is asked to stop, then calls
 * finit and leaves the mode. A cycle is initCycle, doCycle, commitCycle, finitCycle; when doCycle
 * fails the transaction is rolled back and the error logged. Between cycles the thread waits
 * getCyclePauseMs, or less when stop is asked, without a transaction (its connection goes back to
 * the pool); a new one is opened for the next cycle.
 */
public class Service implements IService {

	private static final ThreadLocal<int[]> s_terminationLocks = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	/**
	 * Marks the start of a section of the current thread that must not be cut by a stop. Stop never
	 * interrupts a service thread; a watcher may interrupt a hung thread only outside such sections.
	 * Calls nest and pair with unlockTermination.
	 */
	public static void lockTermination() {
		s_terminationLocks.get()[0]++;
	}

	public static void unlockTermination() {
		s_terminationLocks.get()[0]--;
	}

	private volatile State m_state = State.STOPPED;
	private volatile boolean m_stopRequested;
	private final Object m_pauseLock = new Object();
	private Thread m_thread;
	private IBasicServer m_server;

	@Override
	public State getState() {
		return m_state;
	}

	protected void setState(State state) {
		m_state = state;
	}

	/**
	 * The service runs in Running mode of the server found on the caller's ApiStack.
	 */
	@Override
	public synchronized void start() {
		if (State.STOPPED != m_state)
			return;
		m_server = ApiStack.getInterface(IBasicServer.class);
		m_stopRequested = false;
		m_state = State.STARTING;
		Thread thread = new Thread(this instanceof Runnable ? (Runnable) this : new Runnable() {
			@Override
			public void run() {
				Service.this.run();
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		m_thread = thread;
		thread.start();
	}

	@Override
	public void stop() {
		m_stopRequested = true;
		if (State.RUNNING == m_state || State.STARTING == m_state)
			m_state = State.STOPPING;
		synchronized (m_pauseLock) {
			m_pauseLock.notifyAll();
		}
	}

	@Override
	public void join() throws InterruptedException {
		Thread t;
		synchronized (this) {
			t = m_thread;
		}
		if (null != t && t != Thread.currentThread())
			t.join();
	}

	/**
	 * The service thread.
	 */
	public void run() {
		m_server.enterMode(IBasicServer.Mode.Running);
		IThrdWatcherRegistrator twr = ApiStack.getInterface(IThrdWatcherRegistrator.class);
		twr.registerThread(Thread.currentThread(), getClass().getName());
		boolean initDone = false;
		try {
			init();
			initDone = true;
			ISrvSmartTranFactory.Helper.commit();
			if (!m_stopRequested)
				m_state = State.RUNNING;
			while (!m_stopRequested) {
				boolean busy = false;
				try {
					busy = cycle();
				} catch (Throwable t) {
					ApiAlgs.getLog(this).error("Service cycle failed", t);
					restartTran();
				}
				// each cycle is one piece of work for the thread watcher
				twr.unregisterThread(Thread.currentThread());
				if (!busy && !m_stopRequested) {
					// the connection goes back to the pool while the service waits
					ISrvSmartTranFactory.Helper.pop();
					try {
						pause(getCyclePauseMs());
					} finally {
						ISrvSmartTranFactory.Helper.push();
					}
				}
				twr.registerThread(Thread.currentThread(), getClass().getName());
			}
		} catch (Throwable t) {
			ApiAlgs.getLog(this).error("Service failed", t);
		} finally {
			try {
				if (initDone)
					finit();
			} catch (Throwable t) {
				ApiAlgs.getLog(this).error("Service finit failed", t);
			} finally {
				twr.unregisterThread(Thread.currentThread());
				m_server.leaveMode();
				synchronized (this) {
					m_thread = null;
					m_state = State.STOPPED;
				}
			}
		}
	}

	/**
	 * Rolls back the current transaction and opens a new one.
	 */
	protected void restartTran() {
		ISrvSmartTranFactory.Helper.pop();
		ISrvSmartTranFactory.Helper.push();
	}

	/**
	 * One cycle; returns true when there may be more work at once (no pause before the next cycle).
	 */
	protected boolean cycle() throws Throwable {
		initCycle();
		try {
			doCycle();
			commitCycle();
		} finally {
			finitCycle();
		}
		return false;
	}

	protected void pause(long ms) {
		synchronized (m_pauseLock) {
			if (m_stopRequested)
				return;
			try {
				m_pauseLock.wait(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				m_stopRequested = true;
			}
		}
	}

	public void init() {
	}

	public void finit() {
	}

	public void initCycle() {
	}

	public void doCycle() throws Throwable {
	}

	/**
	 * Commits the work of the cycle.
	 */
	public void commitCycle() {
		ISrvSmartTranFactory.Helper.commit();
	}

	public void finitCycle() {
	}

	public int getCyclePauseMs() {
		return 1000;
	}
}
