/*
 * Context for a whole workflow run, pairing the file data with the saved workflow state.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.filesystem.IFileData;

public interface IWorkflowCtx
{
    IFileData getFileData();
    WorkflowState getWorkflowState();
}
