/*
 * Runs the view requests of a batch in order until its time budget is used up. It then pads the
 * rest with nulls, so the response list always has one entry per request, in request order.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.soap.CollectionViewBatchRequest;
import com.beldevex.server.soap.CollectionViewBatchResponse;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;

import java.util.Collections;

public class CollectionViewBatchRequestHandler extends
		RequestWithSessionHandler {

	@Override
	public Object executeWithinSession(SessionRequest arg) {

		CollectionViewBatchRequest batchReq = (CollectionViewBatchRequest) (Object) arg;
		CollectionViewBatchResponse res = new CollectionViewBatchResponse();
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		int iReq = 0;
		ITime timer = ApiAlgs.getITime();
		long startTime = timer.currentTimeMillis();
		for (CollectionViewRequest req : batchReq.getRequests()) {
			
			res.getResponses().add(gen.view(req));
			iReq ++;
			
			// Checked after each request, so at least one runs even with a zero budget; e.g. three
			// requests, 100 ms budget, 60 ms each: after the second 120 ≥ 100, iReq is 2, one null
			// is added.
			if(timer.currentTimeMillis() - startTime >= batchReq.getMaxExecutionTimeMs()) 
				break;
			
		}
		
		// requests not executed in time get null responses
		int nNullReqs = batchReq.getRequests().size() - iReq;
		if(0 != nNullReqs)
			res.getResponses().addAll(Collections.nCopies(nNullReqs, (LongListResponse)null));
		
		return res;
		
	}

}
