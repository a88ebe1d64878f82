package com.beldevex.server.srvapi;

import com.beldevex.utils.ApiStack;

/**
 * Nested, independent transactions: each push opens one with its own connection and Api layer;
 * pop ends it, rolling back what was not committed.
 */
public interface ISrvSmartTranFactory {

	/** Joins the life of every transaction. */
	public interface ITranExtender {
		void push();

		void pop(boolean isCommited);
	}

	void push();

	void commit();

	void pop();

	public static class Helper {
		private static ISrvSmartTranFactory get() {
			return ApiStack.getInterface(ISrvSmartTranFactory.class);
		}

		public static void push() {
			get().push();
		}

		public static void commit() {
			get().commit();
		}

		public static void pop() {
			get().pop();
		}

		/** Commits the current transaction, ends it and opens a new one. */
		public static void commitAndStartTran() {
			ISrvSmartTranFactory f = get();
			f.commit();
			f.pop();
			f.push();
		}
	}
}
