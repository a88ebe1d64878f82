/*
 * Marker context for termination that adds nothing to the generic context.
 */
package com.beldevex.server.srvapi.workflow;

public interface ITerminateCtx extends IGenericCtx
{

}
