/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.beldevex.server.srvapi.workflow;

public class EScriptException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public EScriptException(
            String msg)
    {
        super(msg);
    }

}
