/*
 * At trace level, logs a request's toString with its number, skipping texts of 100000 characters
 * or more and logging any runtime failure as an error.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.utils.ApiAlgs;

import org.apache.commons.logging.Log;

public class TraceClientRequests {
	public static void traceRequest(int reqCount,Object req) {
		Log log = ApiAlgs.getLog(TraceClientRequests.class);
		if (log.isTraceEnabled()) {
			try {
				String data = req.toString();
				if (data.length() < 100000)
					log.trace(String.format("Reqno: %s: %s", reqCount, data));
					
			}catch(RuntimeException e) {
				log.error("Error logging request", e);
			}
		}
	}

}
