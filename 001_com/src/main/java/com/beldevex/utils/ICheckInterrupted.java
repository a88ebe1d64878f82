package com.beldevex.utils;

/**
 * Interruption helpers.
 */
public interface ICheckInterrupted {

	public static class Helper {

		/**
		 * Sleeps; an interruption is rethrown unchecked, with the interrupted flag set again.
		 */
		public static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				ApiAlgs.rethrowException(e);
			}
		}

		/**
		 * Tells whether the throwable or one of its causes is an interruption.
		 */
		public static boolean isInterruptedException(Throwable t) {
			for(Throwable c = t; null != c; c = c.getCause()) {
				if(c instanceof InterruptedException || c instanceof java.io.InterruptedIOException
						|| c instanceof java.nio.channels.ClosedByInterruptException)
					return true;
				if(c.getCause() == c)
					break;
			}
			return false;
		}
	}
}
