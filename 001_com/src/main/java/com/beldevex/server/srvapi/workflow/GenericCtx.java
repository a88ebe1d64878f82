/*
 * Base context that holds the file data handed to a workflow step, stored through setFileData and
 * read through getFileData.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.filesystem.IFileData;

public class GenericCtx implements IGenericCtx
{
    IFileData m_fileData;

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

}
