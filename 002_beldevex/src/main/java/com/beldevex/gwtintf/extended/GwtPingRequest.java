/*
 * Requests a ping and adds nothing to GwtBasicRequest.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicRequest;

public class GwtPingRequest extends GwtBasicRequest {

}
