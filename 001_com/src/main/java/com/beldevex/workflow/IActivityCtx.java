/*
 * Read-only view of the workflow and current activity for hooks and triggers.
 */
package com.beldevex.workflow;

public interface IActivityCtx {
	public Workflow getWorkflow();
	public Activity getCurrentActivity();
}
