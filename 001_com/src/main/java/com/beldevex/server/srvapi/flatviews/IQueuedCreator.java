/*
 * Queue that runs IThing jobs through submit, which returns a Future for the given result; the
 * thread limit and start/stop control it.
 */
package com.beldevex.server.srvapi.flatviews;

import java.util.concurrent.Future;

public interface IQueuedCreator {
	static public interface IThing{
		public void create();
		public void feed(Object data);
		public void commit();
		public void rollback(Throwable e);
	}
	public <T> Future<T> submit(IThing thing, T result);
	public void feedThings(Object data);
	public void setMaxThreads(int val);
	public int getMaxThreads();
	public void start();
	public void stop();
}
