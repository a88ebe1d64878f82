package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IThrdWatcherRegistrator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the threads registered through IThrdWatcherRegistrator: a thread that stays registered
 * longer than getMaxRegistrationMs outside a long-term operation is reported once, with its stack.
 */
public class ThrdWatcher extends SysService {

	/**
	 * A registered thread.
	 */
	public static class Entry {
		public final Thread thread;
		public final String name;
		public final long registeredAt;
		volatile int longTermOps;
		volatile boolean reported;

		Entry(Thread thread, String name, long registeredAt) {
			this.thread = thread;
			this.name = name;
			this.registeredAt = registeredAt;
		}

		public boolean isInLongTermOp() {
			return longTermOps > 0;
		}
	}

	/**
	 * The registry the server puts on its Api as IThrdWatcherRegistrator. A thread may be registered
	 * again while registered (nested requests); it stays registered until the matching unregister.
	 */
	public static class Registry implements IThrdWatcherRegistrator {
		private final Map<Thread, List<Entry>> m_entries = new ConcurrentHashMap<Thread, List<Entry>>();

		@Override
		public void registerThread(Thread thread, String name) {
			List<Entry> l = m_entries.get(thread);
			if (null == l) {
				l = new ArrayList<Entry>();
				m_entries.put(thread, l);
			}
			synchronized (l) {
				l.add(new Entry(thread, null == name ? thread.getName() : name, System.currentTimeMillis()));
			}
		}

		@Override
		public void unregisterThread(Thread thread) {
			List<Entry> l = m_entries.get(thread);
			if (null == l)
				return;
			synchronized (l) {
				if (!l.isEmpty())
					l.remove(l.size() - 1);
				if (l.isEmpty())
					m_entries.remove(thread);
			}
		}

		Entry top(Thread thread) {
			List<Entry> l = m_entries.get(thread);
			if (null == l)
				return null;
			synchronized (l) {
				return l.isEmpty() ? null : l.get(l.size() - 1);
			}
		}

		@Override
		public void registerLongTermOp(Thread thread) {
			Entry e = top(thread);
			if (null != e)
				e.longTermOps++;
		}

		@Override
		public void unregisterLongTermOp(Thread thread) {
			Entry e = top(thread);
			if (null != e && e.longTermOps > 0)
				e.longTermOps--;
		}

		/**
		 * The current (innermost) registration of every registered thread.
		 */
		public List<Entry> getEntries() {
			List<Entry> res = new ArrayList<Entry>();
			for (Thread t : m_entries.keySet()) {
				Entry e = top(t);
				if (null != e)
					res.add(e);
			}
			return res;
		}
	}

	public long getMaxRegistrationMs() {
		return 10 * 60 * 1000;
	}

	@Override
	public int getCyclePauseMs() {
		return 60000;
	}

	@Override
	public void doCycle() throws Throwable {
		Object reg = ApiStack.getInterface(IThrdWatcherRegistrator.class);
		if (!(reg instanceof Registry))
			return;
		long now = System.currentTimeMillis();
		for (Entry e : ((Registry) reg).getEntries()) {
			if (e.reported || e.isInLongTermOp() || now - e.registeredAt < getMaxRegistrationMs())
				continue;
			if (e.thread == Thread.currentThread())
				continue;
			e.reported = true;
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement ste : e.thread.getStackTrace())
				sb.append("\n\tat ").append(ste);
			ApiAlgs.getLog(this).warn("Thread " + e.thread.getName() + " (" + e.name + ") is busy for "
					+ (now - e.registeredAt) / 1000 + " s" + sb);
		}
	}
}
