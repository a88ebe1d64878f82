package com.beldevex.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Profiler: collects the times of {@link IProfilerStack.PSI profiler items}. Its
 * {@link #toString()} is the report.
 */
public interface IProfiler {
	void clearResult();

	/**
	 * Adds one closed item of the given group and name that took the given time.
	 */
	void addItem(String group, String name, long nanos);

	String toString();

	/**
	 * Profiler that sums count and time per group and name.
	 */
	public static class Profiler implements IProfiler {
		private final Map<String, long[]> m_items = new TreeMap<String, long[]>();

		public Profiler() {
		}

		@Override
		public synchronized void clearResult() {
			m_items.clear();
		}

		@Override
		public synchronized void addItem(String group, String name, long nanos) {
			String key = group + ": " + name;
			long[] v = m_items.get(key);
			if(null == v) {
				v = new long[2];
				m_items.put(key, v);
			}
			v[0]++;
			v[1] += nanos;
		}

		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, long[]> e : m_items.entrySet()) {
				long[] v = e.getValue();
				sb.append(e.getKey()).append("\tcount=").append(v[0]).append("\tms=").append(v[1] / 1000000L).append('\n');
			}
			return sb.toString();
		}
	}
}
