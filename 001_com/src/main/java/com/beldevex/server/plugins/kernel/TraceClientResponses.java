/*
 * At trace level, logs a response as JSON with its request number, skipping texts of 100000
 * characters or more and reporting runtime failures as errors.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.soap.LongListResponse;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.StringSerializer;

import java.lang.reflect.Array;

import org.apache.commons.logging.Log;

public class TraceClientResponses {
	public static void traceResponse(int num, Object res) {
		Log log = ApiAlgs.getLog(TraceClientResponses.class);
		if (log.isTraceEnabled()) {
			try {
				boolean traceThis = true;
				// A LongListResponse that holds any array longer than 10000 elements is not
				// serialized at all, so large results never reach the JSON step.
				if (res instanceof LongListResponse) {
					LongListResponse llr = (LongListResponse) res;
					if (null != llr.values())
						for (Object val : llr.values())
							if (null != val && val.getClass().isArray())
								if (Array.getLength(val) > 10000) {
									traceThis = false;
									break;
								}
				}

				if (traceThis) {
					String data = StringSerializer.Object2JSON(res);
					if (data.length() < 100000)
						log.trace(String.format("Reqno: %s: %s", num, data));
				}
			} catch (RuntimeException e) {
				log.error("Error logging response", e);
			} 
		}
	}
}
