/*
 * Minimal context contract that exposes only the file data.
 */
package com.beldevex.server.srvapi.workflow;

import com.beldevex.server.srvapi.filesystem.IFileData;

public interface IGenericCtx
{

    IFileData getFileData();

}
