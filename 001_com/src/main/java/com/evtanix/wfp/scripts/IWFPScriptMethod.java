/*
 * Handle to one script function that takes a variable argument list and returns the function's
 * result.
 */
package com.evtanix.wfp.scripts;

public interface IWFPScriptMethod {
    Object invoke(Object... args);
}
