/*
 * Concrete termination context; everything it holds comes from GenericCtx.
 */
package com.beldevex.server.srvapi.workflow;

public class TerminateCtx extends GenericCtx implements ITerminateCtx
{

}
