/*
 * Mutable holder that pairs the file data with the workflow state. Both are null until their
 * setters are called, and the Err constructors read the state's next activity key through this
 * holder.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.filesystem.IFileData;

public class WorkflowCtx implements IWorkflowCtx
{
    protected IFileData m_fileData;
    protected WorkflowState m_workflowState;

    @Override
    public IFileData getFileData()
    {
        return m_fileData;
    }

    public void setFileData(
            IFileData fileData)
    {
        m_fileData = fileData;
    }

    @Override
    public WorkflowState getWorkflowState()
    {
        return m_workflowState;
    }

    public void setWorkflowState(
            WorkflowState workflowState)
    {
        m_workflowState = workflowState;
    }

}
