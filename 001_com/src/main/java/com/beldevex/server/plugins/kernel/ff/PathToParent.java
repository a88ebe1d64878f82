/*
 * Path function that passes the current collection view request's parent id and its HEADER_Parent
 * header value to initEx as extra id and type terminators, with plain rather than JSON output.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.server.soap.BasicRequest;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;

public class PathToParent extends PathToProject{
	public static String HEADER_Parent = "com.beldevex.server.plugins.kernel.ff.PathToParent.Parent";

	@Override
	public void initFt(IFTFieldFunctionCtx ctx) throws RuntimeException {
		// The current request must be a CollectionViewRequest, or this cast throws.
		CollectionViewRequest req = (CollectionViewRequest) ApiStack.getInterface(BasicRequest.class);
		initEx(ctx, 
				Arrays.asList(req.getParentId())
				, Arrays.asList((String)req.getHeaders().get(HEADER_Parent))
				,false
				);
	}
}
