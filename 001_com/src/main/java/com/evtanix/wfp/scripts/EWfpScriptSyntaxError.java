/*
 * Unchecked exception for a script that fails to evaluate, with "Script error:" put in front of
 * the given text.
 */
package com.evtanix.wfp.scripts;

import java.text.MessageFormat;

public class EWfpScriptSyntaxError extends RuntimeException {

	public EWfpScriptSyntaxError(String msg) {
		super(MessageFormat.format("Script error: {0}", msg));
	}

}
