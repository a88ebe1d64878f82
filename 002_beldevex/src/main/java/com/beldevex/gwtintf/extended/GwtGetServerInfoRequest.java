package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

/**
 * Declares nothing; the class alone selects this call.
 */
public class GwtGetServerInfoRequest extends GwtSessionRequest {

	/**
	 * All properties comes from GwtSessionRequest
	 */
}
