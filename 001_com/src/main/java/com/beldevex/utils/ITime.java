package com.beldevex.utils;

/**
 * Clock abstraction. The implementor on the {@link ApiStack} gives the current time, so tests may
 * put a clock of their own there.
 */
public interface ITime {
	long currentTimeMillis();

	/**
	 * Current time through the {@link ITime} on the stack, the system clock when there is none.
	 */
	public static class ITimeHelper {
		public static long currentTimeMillis() {
			return ApiAlgs.getITime().currentTimeMillis();
		}
	}
}
