package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server's periodical tasks on a thread of its own. Each run of a task happens in Running
 * mode: init, run, commit of the mode's transaction, finit. A failed run is logged and rolled back;
 * the task runs again after its period.
 */
public class PeriodicalTasksExecutor {

	/**
	 * A task run periodically by the executor.
	 */
	abstract public static class BasicPeriodicalTask implements Runnable {

		public void init() {
		}

		public void finit() {
		}

		abstract public void run();

		/**
		 * Pause between the end of a run and the start of the next one.
		 */
		public long getPeriodMs() {
			return 60000;
		}
	}

	private final IBasicServer m_server;
	private final List<BasicPeriodicalTask> m_tasks = new ArrayList<BasicPeriodicalTask>();
	private ScheduledExecutorService m_executor;

	public PeriodicalTasksExecutor(IBasicServer server) {
		m_server = server;
	}

	public synchronized void addTask(BasicPeriodicalTask task) {
		m_tasks.add(task);
		if (null != m_executor)
			schedule(task);
	}

	public synchronized void start() {
		if (null != m_executor)
			return;
		m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "PeriodicalTasks");
				t.setDaemon(true);
				return t;
			}
		});
		for (BasicPeriodicalTask task : m_tasks)
			schedule(task);
	}

	void schedule(final BasicPeriodicalTask task) {
		m_executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				execute(task);
			}
		}, task.getPeriodMs(), task.getPeriodMs(), TimeUnit.MILLISECONDS);
	}

	/**
	 * One run of the task on the current thread.
	 */
	public void execute(BasicPeriodicalTask task) {
		try {
			m_server.enterMode(IBasicServer.Mode.Running);
			try {
				task.init();
				try {
					task.run();
					ISrvSmartTranFactory.Helper.commit();
				} finally {
					task.finit();
				}
			} finally {
				m_server.leaveMode();
			}
		} catch (Throwable t) {
			ApiAlgs.getLog(this).error("Periodical task " + task.getClass().getName() + " failed", t);
		}
	}

	/**
	 * Stops scheduling and waits for a run in progress to end.
	 */
	public void stop() {
		ScheduledExecutorService ex;
		synchronized (this) {
			ex = m_executor;
			m_executor = null;
		}
		if (null == ex)
			return;
		ex.shutdown();
		try {
			ex.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
