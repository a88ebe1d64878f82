/*
 * Contract for a script engine: compile the source, then look up a function by its name and
 * parameter classes.
 */
package com.evtanix.wfp.scripts;

public interface IWFPScriptRunner {
    void compile() throws EWfpScriptSyntaxError;
    IWFPScriptMethod queryMethod(String name, Class[] cls);
}
