package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

/**
 * Only the class type sets this request apart from other session requests.
 */
public class GwtGetLastVisitTimeRequest extends GwtSessionRequest{

	/**
	 * All properties comes from GwtSessionRequest
	 */
}
