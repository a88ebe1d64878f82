/*
 * Session request with no fields of its own; it adds IsSerializable and a fixed serialVersionUID.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtSessionRequest;

/**
 * Request for authenticated session.
 *
 */
public class GwtGetSessionRequest extends GwtSessionRequest implements IsSerializable{
    
	private static final long serialVersionUID = 7491184585926370451L;
}
