/*
 * Runs each sub-request of a batch through a new ModificationRequestHandler within the batch's
 * session and returns their responses.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.soap.BatchRequest;
import com.beldevex.server.soap.BatchResponse;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.SessionRequest;

public class BatchRequestHandler extends RequestWithSessionHandler {

	@Override
	public BatchResponse executeWithinSession(SessionRequest arg) {
		
		BatchResponse res = new BatchResponse();
		BatchRequest req = (BatchRequest)arg;
		
		// Response i belongs to request i; an empty batch gives an empty array.
		ModificationResponse[] modRes = new ModificationResponse[req.getRequests().length];
		
		for (int i = 0; i < modRes.length; i++) {
			modRes[i] = new ModificationRequestHandler().executeWithinSession(req.getRequests()[i]);
		}

		res.setResponses(modRes);
		
		return res;
	}

}
