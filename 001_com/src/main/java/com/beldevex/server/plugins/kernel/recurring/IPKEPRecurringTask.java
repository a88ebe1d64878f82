package com.beldevex.server.plugins.kernel.recurring;

/**
 * An extension of PKEPRecurringTasks: what to do when a task registered for it fires.
 */
public interface IPKEPRecurringTask {

	/**
	 * @param id the task id (the file it was created for)
	 * @param taskStartTime the start time the task was created with
	 * @param lastFiredTaskTime the scheduled time of this firing
	 * @param isMissed true when the firing was due while the server was not running
	 */
	void processTask(long id, long taskStartTime, long lastFiredTaskTime, boolean isMissed);
}
