/*
 * Contract for a runnable workflow. It exposes its variables and activity descriptions, advances
 * one activity per invokeNext call under a change command, can run a terminate step, and reloads
 * variables from a saved state.
 */
package com.beldevex.server.srvapi.workflow;

import java.util.HashMap;

public interface IWorkflow 
{
    public static String METHOD_START = "start";
    public static String METHOD_GET_ACTIVITY_KEYS = "getWorkflowDescription";
    public static String METHOD_TERMINATE = "terminate";
    HashMap<String, Object> getVars();
    boolean hasTerminateMethod();
    ITerminateCtx invokeTerminate(IWorkflowCtx ctx);
    WorkflowDescription getActivityKeys();
    IActivityCtx invokeNext(IWorkflowCtx ctx, CmdChangeActivity cmd) throws Err.EMethodNotFound, Err.ENextActivityKeyNotDefined, Err.EActivityKeyNotFound;
    void restoreVars(WorkflowState state);

}
