package com.beldevex.utils;

/**
 * Stack of open profiler items of a thread.
 */
public interface IProfilerStack {

	/**
	 * Profiler stack item: a named time span opened by {@link ApiAlgs#getProfItem(String, String)}
	 * and closed by {@link ApiAlgs#closeProfItem(PSI)}.
	 */
	public static class PSI {
		final String m_group;
		final String m_name;
		final long m_start;
		final IProfiler m_profiler;

		PSI(String group, String name, IProfiler profiler) {
			m_group = group;
			m_name = name;
			m_profiler = profiler;
			m_start = System.nanoTime();
		}

		public String getGroup() {
			return m_group;
		}

		public String getName() {
			return m_name;
		}
	}
}
