/*
 * Unchecked exception whose message names the missing method first and then the script source it
 * was looked for in.
 */
package com.evtanix.wfp.scripts;

import java.text.MessageFormat;

public class EWfpScriptMethodNotFound extends RuntimeException {

	public EWfpScriptMethodNotFound(String source, String method) {
		super(MessageFormat.format("Method ''{1}'' not found in ''{0}''", source, method));
	}

}
