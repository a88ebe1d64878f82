/*
 * Carries the workflow and the activity being processed to hooks and triggers; the second
 * constructor reuses another context's workflow with a different activity.
 */
package com.beldevex.workflow;

public class ActivityCtx implements IActivityCtx {

	protected Activity m_currentActivity;	
	protected Workflow m_workflow;
	
	public ActivityCtx(Workflow wf, Activity activity) {
		super();
		m_workflow = wf;
		m_currentActivity = activity;
	}
	
	public ActivityCtx(ActivityCtx ctx, Activity activity) {
		super();
		m_currentActivity = activity;
		m_workflow = ctx.getWorkflow();
	}

	
	public Activity getCurrentActivity() {
		return m_currentActivity;
	}

	public Workflow getWorkflow() {
		return m_workflow;
	}
	
	public void setCurrentActivity(Activity currentActivity) {
		m_currentActivity = currentActivity;
	}

	public void setWorkflow(Workflow workflow) {
		m_workflow = workflow;
	}

}
